/*
 * Wraps the remote operations of a StaffAttendance API as blocking HTTP calls against the base URL
 * from Utils: user, fingerprint, reader, store, client, position, timezone and staffing-company
 * lookups, generic add and push writes, enrollment updates, key checks, last-mark queries and
 * mail. Each method from add onward first runs addAuthorizationHeader, which through ensureToken
 * fetches an OAuth client-credentials token only when none is stored. The token lives on the
 * shared App when one was given, otherwise in this object's localApiKey. A 401 reply runs
 * fetchNewToken and then repeats the same call with the same arguments. That repeat runs inside
 * the return expression, so the first response and client are closed only after it finishes. Most
 * replies are read as UTF-8 text, checked with org.json and mapped to model classes with Gson by
 * handing the parsed object back as text.
 */
package cl.selravik.fingerprints.BD;

import cl.selravik.fingerprints.App;
import cl.selravik.fingerprints.Model.Client;
import cl.selravik.fingerprints.Model.EmpresaServiciosTransitorios;
import cl.selravik.fingerprints.Model.Finger;
import cl.selravik.fingerprints.Model.Position;
import cl.selravik.fingerprints.Model.Reader;
import cl.selravik.fingerprints.Model.Store;
import cl.selravik.fingerprints.Model.Timezone;
import cl.selravik.fingerprints.Model.User;
import cl.selravik.fingerprints.Utils;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for the StaffAttendance HTTP API. Each call creates its own HttpClient, and every request
 * carries a bearer token from ensureToken. Calls do not throw; each reports failure through its
 * return value (for example an empty string, "ERROR", null, an empty list, false, 0 or -1), so
 * callers must check it.
 */
public class CommonApi {
	
	/**
	 * Supplies the base URL, read again on every request through getURL, and the OAuth settings,
	 * read once in the constructor.
	 */
	private Utils utils;
	
	private static final Logger logger = LoggerFactory.getLogger(CommonApi.class);
	
	/**
	 * OAuth client-credentials settings captured once at construction; later changes to what Utils
	 * reads are not seen by this instance.
	 */
	private String clientId = null;
	private String clientSecret = null;
	private String tokenEndpoint = null;
	/**
	 * Optional token holder: when set, the token is read from and written to it, so other objects
	 * holding the same App reuse the same token; when null, localApiKey plays that role.
	 */
	private App app;
	/**
	 * Token store used only when app is null; it starts null, so the first authorized call
	 * triggers a fetch.
	 */
	private String localApiKey = null;
	
	/**
	 * Passing null for app is allowed and switches token storage to localApiKey; the three OAuth
	 * values are copied here, so a new instance is needed to pick up changed credentials.
	 */
	public CommonApi(App app) {
		this.app = app;
		utils = new Utils();
		this.clientId = utils.getAuthClientId();
		this.clientSecret = utils.getAuthClientSecret();
		this.tokenEndpoint = utils.getAuthEndpoint();
	}
	
	/**
	 * Fetches only when no token is stored at all. A non-null token the server no longer accepts
	 * is kept until a request gets 401 and the calling method runs fetchNewToken. If a fetch
	 * fails, the stored value stays null and the next authorized call tries again.
	 */
	public void ensureToken() {
		if(app != null)
		{
			//Si app no esta nulo, siempre enviar el apiKey que almacena
			if(app.getApiKey() == null)
			{
				fetchNewToken();
			}
		}
		else
		{
			//Si app esta null, esta en una instancia donde debemos tener el apikey local
			if(localApiKey == null)
			{
				fetchNewToken();
			}
		}
	}
	
	//Recibe el request y le agrega la cabecera con el token correspondiente
	//Para despues hacer client.execute(request)
    public void addAuthorizationHeader(HttpUriRequest request, App app) {
    	ensureToken(); // asegura que exista un token
    	// Reads the token from the same store ensureToken filled: the instance's App when present,
    	// else localApiKey.
    	String token = (this.app != null) ? this.app.getApiKey() : this.localApiKey;
    	request.addHeader("Authorization", "Bearer " + token);
    }
	
    /**
     * Posts a form-encoded OAuth 2.0 client-credentials grant (grant_type, client_id,
     * client_secret) to tokenEndpoint and keeps the access_token field of the JSON reply. Any
     * failure, such as an unreachable endpoint, a non-JSON body or a reply without access_token,
     * is printed and leaves the stored token as it was. Unlike ensureToken it runs
     * unconditionally, which is why the 401 paths call it to replace a rejected token.
     */
    public void fetchNewToken() {
    	logger.info("Renovando token oAuth para API StaffAttendance TIME=" + System.currentTimeMillis());
    	System.out.println("Renovando token oAuth para API StaffAttendance TIME=" + System.currentTimeMillis());
    	CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpPost post = new HttpPost(tokenEndpoint);
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("grant_type", "client_credentials"));
            params.add(new BasicNameValuePair("client_id", clientId));
            params.add(new BasicNameValuePair("client_secret", clientSecret));
            post.setEntity(new UrlEncodedFormEntity(params));
            CloseableHttpResponse response = httpClient.execute(post);

            String strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
            JSONObject jsonResponse = new JSONObject(strResponse);
            // getString throws when access_token is absent, as in an error reply, so the
            // assignment below is skipped and the old token survives.
            String newToken = jsonResponse.getString("access_token");
            if(app != null)
            {
            	app.setApiKey(newToken);
            }
            else
            {
            	this.localApiKey = newToken;
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	try
        	{
        		httpClient.close();
        	}
        	catch(Exception ex)
        	{
        		ex.printStackTrace();
        	}
        }
    }	
    
	/**
	 * Sends value to the add route as Gson JSON in the jsonObjectString query parameter, not in
	 * the POST body, together with tipoObjeto and id. Returns the reply's result string, "error"
	 * when the reply is a JSON object without result, and "" when the body is empty, is not a JSON
	 * object, or any step throws. Example: a body of {"result":"ok"} returns "ok"; {"status":1}
	 * returns "error".
	 */
	public String add(Object value, String tipoObjeto, String ID)
	{
		String outString = "";		
		CloseableHttpResponse response = null;
		HttpPost request = null;
		CloseableHttpClient httpClient = null;
		try
		{
			String route = "/add";
			// The base URL is read on each call, so a changed configuration applies to the next
			// request.
			String url = this.utils.getURL()+route;
			httpClient = HttpClients.createDefault();
			request = new HttpPost(url);
			addAuthorizationHeader(request, app);
         	Gson g = new Gson();
            String jsonString = g.toJson(value);
            System.out.println("jsonString="+jsonString);
         	// URIBuilder percent-encodes the JSON text into the query, so the URL grows with the
         	// size of the serialized object.
         	URI uri = new URIBuilder(request.getURI())
               .addParameter("jsonObjectString", jsonString)
               .addParameter("tipoObjeto", tipoObjeto)
               .addParameter("id", ID)
               .build();
         	request.setURI(uri);
         	response = httpClient.execute(request);

         	int statusCode = response.getStatusLine().getStatusCode();
         	// The retry runs inside the return expression, before this call's finally block, so
         	// this response and client stay open until the repeated call returns; a further 401
         	// repeats the same cycle.
         	if (statusCode == 401) { // Unauthorized
                fetchNewToken();
                return add(value, tipoObjeto, ID);
            }
         	
         	String strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
            if(!strResponse.equals("")) {
            	JSONObject resultJson = new JSONObject(strResponse);
                if(resultJson.has("result")) {
                	outString = resultJson.getString("result");
                }
                else {
                	outString = "error";
                }
            }
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			logger.error(ex.toString());
		}
		finally
		{
			try
			{
				response.close();
				httpClient.close();
			}
			catch(Exception e) {}
		}
		
		return outString;
	}	
	
    /**
     * Posts the enrollment state of the person identified by rut. rut is always sent; email only
     * when it has non-blank text, and then trimmed; enrolled only when non-null, so null leaves
     * that value out of the request. Example: rut 1000, email "  " and enrolled true send only
     * rut=1000 and enrolled=true. The return values follow add: the result text, "error", or "" on
     * an empty body or failure.
     */
    public String updateUserEnrollment(int rut, String email, Boolean enrolled)
    {
    	String outString = "";
    	CloseableHttpResponse response = null;
        HttpPost request = null;
        CloseableHttpClient httpClient = null;
        try
        {
        	String route = "/updateUserEnrollment";
        	String url = this.utils.getURL()+route;
            httpClient = HttpClients.createDefault();
            request = new HttpPost(url);
            addAuthorizationHeader(request, app);

            URIBuilder uriBuilder = new URIBuilder(request.getURI())
                    .addParameter("rut", String.valueOf(rut));
            if (email != null && !email.trim().equals(""))
            {
                uriBuilder.addParameter("email", email.trim());
            }
            if (enrolled != null)
            {
                uriBuilder.addParameter("enrolled", String.valueOf(enrolled));
            }
            request.setURI(uriBuilder.build());

            response = httpClient.execute(request);

            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 401) { // Unauthorized
            	fetchNewToken();
            	return updateUserEnrollment(rut, email, enrolled);
            }

            String strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (!strResponse.equals("")) {
                JSONObject resultJson = new JSONObject(strResponse);
                if (resultJson.has("result"))
                {
                    outString = resultJson.getString("result");
                } else
                {
                    outString = "error";
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            logger.error(e.toString());
        }
        finally
        {
            try
            {
                response.close();
                httpClient.close();
            }
            catch(Exception ex) {}
        }

        return outString;
    }
	
	/**
	 * Same request shape as add without the id parameter. Unlike add, a thrown exception returns
	 * "ERROR", so callers can tell a failed call ("ERROR") from a reply without result ("error")
	 * and from an empty reply ("").
	 */
	public String push(Object value, String tipoObjeto)
	{
		String outString = "";
		CloseableHttpResponse response = null;
		CloseableHttpClient httpClient = null;
		HttpPost request = null;
		try
		{
			String route = "/push";
			String url = this.utils.getURL()+route;
			httpClient = HttpClients.createDefault();
			request = new HttpPost(url);
			addAuthorizationHeader(request, app);
		 	Gson g = new Gson();
		    String jsonString = g.toJson(value);
		    System.out.println("jsonString="+jsonString);
		 	URI uri = new URIBuilder(request.getURI())
		       .addParameter("jsonObjectString", jsonString)
		       .addParameter("tipoObjeto", tipoObjeto)
		       .build();
		 	request.setURI(uri);
		 	response =  httpClient.execute(request);

		 	int statusCode = response.getStatusLine().getStatusCode();
         	if (statusCode == 401) { // Unauthorized
                fetchNewToken();
                return push(value, tipoObjeto);
            }
         	
			String strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");			
			if(!strResponse.equals(""))
	    	{	    		
	    		JSONObject resultJson = new JSONObject(strResponse);
	    		if(resultJson.has("result"))
	    		{
	    			outString = resultJson.getString("result");   
	    		}
	    		else
	    		{
	    			outString = "error";
	    		}
	    	}		 	
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			logger.error(ex.toString());
			outString = "ERROR";
		}
		finally
		{
			try
			{
				response.close();
				httpClient.close();
			}
			catch(Exception e) {}
		}
		
		return outString;
	}	
	
	/**
	 * Looks up one user by rut. Returns null when the body is empty, when it is not a JSON object
	 * (an array or the text null makes the JSONObject constructor throw), or on any failure.
	 * Otherwise Gson fills a User from the object, and fields the reply lacks keep whatever value
	 * User itself gives them.
	 */
	public User getUsuarioRut(int rut)
	{
		User usuario = null;
		CloseableHttpResponse response = null;
		CloseableHttpClient httpClient = null;
		HttpGet request = null;
		try
		{
			String route = "/getUsuarioRut";
			String url = this.utils.getURL()+route;
		 	httpClient =  HttpClients.createDefault();
			request = new HttpGet(url);
			addAuthorizationHeader(request, app);
		 	URI uri = new URIBuilder(request.getURI())
		       .addParameter("rut", String.valueOf(rut))
		       .build();
		 	request.setURI(uri);
		 	response = httpClient.execute(request);
		 	
		 	int statusCode = response.getStatusLine().getStatusCode();
         	if (statusCode == 401) { // Unauthorized
                fetchNewToken();
                return getUsuarioRut(rut);
            }
         	
         	String strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");			
			if(!strResponse.equals(""))
	    	{	    		
				// The body is parsed with org.json first, which rejects anything but an object,
				// and is then handed back to Gson as text.
				JSONObject jsonObj = new JSONObject(strResponse);
	        	Gson g = new Gson();
				usuario = g.fromJson(jsonObj.toString(), User.class);
			}		 	
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			logger.error(ex.toString());
		}
		finally
		{
			try
			{
				response.close();
				httpClient.close();
			}
			catch(Exception e) {}
		}
		
		return usuario;
	}	
	
	/**
	 * Calls the V2 route with i_idStore and maps each element of the reply array to a User. An
	 * empty body gives an empty list. A body that is an object instead of an array throws and also
	 * yields an empty list. If one element fails to parse, the catch returns the users added
	 * before it, so a partial list is possible.
	 */
	public ArrayList<User> getActiveUsersByStore(String i_idStore)
	{
		ArrayList<User> usuarios = new ArrayList<>();
		CloseableHttpResponse response = null;
		HttpGet request = null;
		CloseableHttpClient httpClient = null;
		try
		{
			String route = "/getActiveUsersByStoreV2";
			String url = this.utils.getURL()+route;
		 	httpClient =  HttpClients.createDefault();		
			request = new HttpGet(url);
			addAuthorizationHeader(request, app);
		 	URI uri = new URIBuilder(request.getURI())
		       .addParameter("i_idStore", i_idStore)
		       .build();
		 	request.setURI(uri);
		 	response =  httpClient.execute(request);

		 	int statusCode = response.getStatusLine().getStatusCode();
         	if (statusCode == 401) { // Unauthorized
                fetchNewToken();
                return getActiveUsersByStore(i_idStore);
            }
         	
         	String strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");			
			if(!strResponse.equals(""))
	    	{	    		
				JSONArray jsonArr = new JSONArray(strResponse);
				for (int i = 0; i < jsonArr.length(); i++) 
				{
					JSONObject jsonObj = jsonArr.getJSONObject(i);	
		           	Gson g = new Gson();
		           	User tmpUser = g.fromJson(jsonObj.toString(), User.class);
		           	usuarios.add(tmpUser);
				}	
			}		 	
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			logger.error(ex.toString());
		}
		finally
		{
			try
			{
				response.close();
				httpClient.close();
				
			}
			catch(Exception e) {}

		}
		
		return usuarios;
	}	

	/**
	 * Same flow as getActiveUsersByStore against the client V2 route; the query parameter is
	 * spelled i_idclient in lower case, and that is the name the server receives.
	 */
	public ArrayList<User> getActiveUsersByClient(String i_idClient)
	{
		ArrayList<User> usuarios = new ArrayList<>();
		CloseableHttpResponse response = null;
		HttpGet request = null;
		CloseableHttpClient httpClient = null;
		try
		{
			String route = "/getActiveUsersByClientV2";
			String url = this.utils.getURL()+route;
		 	httpClient =  HttpClients.createDefault();			
			request = new HttpGet(url);
			addAuthorizationHeader(request, app);
		 	URI uri = new URIBuilder(request.getURI())
		       .addParameter("i_idclient", i_idClient)
		       .build();
		 	request.setURI(uri);
		 	response =  httpClient.execute(request);

		 	int statusCode = response.getStatusLine().getStatusCode();
         	if (statusCode == 401) { // Unauthorized
                fetchNewToken();
                return getActiveUsersByClient(i_idClient);
            }
         	
         	String strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");			
			if(!strResponse.equals(""))
	    	{	    		
				JSONArray jsonArr = new JSONArray(strResponse);
				for (int i = 0; i < jsonArr.length(); i++) 
				{
					JSONObject jsonObj = jsonArr.getJSONObject(i);	
		           	Gson g = new Gson();
		           	User tmpUser = g.fromJson(jsonObj.toString(), User.class);
		           	usuarios.add(tmpUser);
				}	
			}		 	
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			logger.error(ex.toString());
		}
		finally
		{
			try
			{
				response.close();
				httpClient.close();
			}
			catch(Exception e) {}
		}
		
		return usuarios;
	}	

	/**
	 * Fetches every reader with no query parameters, so rebuilding the URI below leaves it
	 * unchanged. The list is empty on an empty body or failure, and may hold only the readers
	 * before an element that fails to parse.
	 */
	public ArrayList<Reader> getAllReaders()
	{
		ArrayList<Reader> lectores = new ArrayList<>();
		CloseableHttpResponse response = null;
		HttpGet request = null;
		CloseableHttpClient httpClient = null;
		try
		{
			String route = "/getAllReaders";
			String url = this.utils.getURL()+route;
		 	httpClient =  HttpClients.createDefault();		
			request = new HttpGet(url);
			addAuthorizationHeader(request, app);
		 	URI uri = new URIBuilder(request.getURI()).build();
		 	request.setURI(uri);
		 	response =  httpClient.execute(request);

		 	int statusCode = response.getStatusLine().getStatusCode();
         	if (statusCode == 401) { // Unauthorized
                fetchNewToken();
                return getAllReaders();
            }
         	
         	String strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");			
			if(!strResponse.equals(""))
	    	{	    		
				JSONArray jsonArr = new JSONArray(strResponse);
				for (int i = 0; i < jsonArr.length(); i++) 
				{
					JSONObject jsonObj = jsonArr.getJSONObject(i);	
		           	Gson g = new Gson();
		           	Reader tmpReader = g.fromJson(jsonObj.toString(), Reader.class);
		           	lectores.add(tmpReader);
				}	
			}		 	
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			logger.error(ex.toString());
		}
		finally
		{
			try
			{
				response.close();
				httpClient.close();
			}
			catch(Exception e) {}
		}
		
		return lectores;
	}
	
	/**
	 * Returns the fingerprint records for one rut, sent as i_rut. The list is empty for an empty
	 * array, an empty body or a failure, with the same partial-list case as the other array
	 * lookups.
	 */
	public ArrayList<Finger> getFingerprintsByRut(int i_rut)
	{
		ArrayList<Finger> huellasList = new ArrayList<>();
		CloseableHttpResponse response = null;
		HttpGet request = null;
		CloseableHttpClient httpClient = null;
		try
		{
			String route = "/getFingerprintsByRut";
			String url = this.utils.getURL()+route;
		 	httpClient =  HttpClients.createDefault();		
			request = new HttpGet(url);
			addAuthorizationHeader(request, app);
		 	URI uri = new URIBuilder(request.getURI())
		       .addParameter("i_rut", String.valueOf(i_rut))
		       .build();
		 	request.setURI(uri);
		 	response =  httpClient.execute(request);

		 	int statusCode = response.getStatusLine().getStatusCode();
         	if (statusCode == 401) { // Unauthorized
                fetchNewToken();
                return getFingerprintsByRut(i_rut);
            }
         	
         	String strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");			
			if(!strResponse.equals(""))
	    	{	    		
				JSONArray jsonArr = new JSONArray(strResponse);
				for (int i = 0; i < jsonArr.length(); i++) 
				{
					JSONObject jsonObj = jsonArr.getJSONObject(i);	
		           	Gson g = new Gson();
		           	Finger tmpFinger = g.fromJson(jsonObj.toString(), Finger.class);
		           	huellasList.add(tmpFinger);
				}	
			}		 	
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			logger.error(ex.toString());
		}
		finally
		{
			try
			{
				response.close();
				httpClient.close();
			}
			catch(Exception e) {}
		}
		
		return huellasList;
	}

	/**
	 * Same mapping as getFingerprintsByRut without a filter, so the whole reply is held in memory
	 * three times over: as the body string, the parsed JSONArray and the list of Finger objects.
	 */
	public ArrayList<Finger> getAllFingerprints()
	{
		ArrayList<Finger> huellasList = new ArrayList<>();
		CloseableHttpResponse response = null;
		HttpGet request = null;
		CloseableHttpClient httpClient = null;
		try
		{
			String route = "/getAllFingerprints";
			String url = this.utils.getURL()+route;
		 	httpClient =  HttpClients.createDefault();		
			request = new HttpGet(url);
			addAuthorizationHeader(request, app);
		 	URI uri = new URIBuilder(request.getURI()).build();
		 	request.setURI(uri);
		 	response =  httpClient.execute(request);

		 	int statusCode = response.getStatusLine().getStatusCode();
         	if (statusCode == 401) { // Unauthorized
                fetchNewToken();
                return getAllFingerprints();
            }
         	
         	String strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");			
			if(!strResponse.equals(""))
	    	{	    		
				JSONArray jsonArr = new JSONArray(strResponse);
				for (int i = 0; i < jsonArr.length(); i++) 
				{
					JSONObject jsonObj = jsonArr.getJSONObject(i);	
		           	Gson g = new Gson();
		           	Finger tmpFinger = g.fromJson(jsonObj.toString(), Finger.class);
		           	huellasList.add(tmpFinger);
				}	
			}		 	
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			logger.error(ex.toString());
		}
		finally
		{
			try
			{
				response.close();
				httpClient.close();
			}
			catch(Exception e) {}
		}
		
		return huellasList;
	}

	/**
	 * Fetches one Store by id_store; null on an empty body, a non-object body or any failure.
	 */
	public Store getLocal(String id_store)
	{
		Store returnStore = null;
		CloseableHttpResponse response = null;
		HttpGet request = null;
		CloseableHttpClient httpClient = null;
		try
		{
			String route = "/getLocal";
			String url = this.utils.getURL()+route;
		 	httpClient =  HttpClients.createDefault();		
			request = new HttpGet(url);
			addAuthorizationHeader(request, app);
		 	URI uri = new URIBuilder(request.getURI())
		       .addParameter("id_store", id_store)
		       .build();
		 	request.setURI(uri);
		 	response =  httpClient.execute(request);

		 	int statusCode = response.getStatusLine().getStatusCode();
         	if (statusCode == 401) { // Unauthorized
                fetchNewToken();
                return getLocal(id_store);
            }
         	
         	String strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");			
			if(!strResponse.equals(""))
	    	{	    		
				JSONObject jsonObj = new JSONObject(strResponse);
	        	Gson g = new Gson();
				returnStore = g.fromJson(jsonObj.toString(), Store.class);
			}		 	
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			logger.error(ex.toString());
		}
		finally
		{
			try
			{
				response.close();
				httpClient.close();
			}
			catch(Exception e) {}
		}
		
		return returnStore;
	}
	
	/**
	 * Checks an enrollment key for a client by posting {"idClient":…,"clave":…} as a JSON body,
	 * and maps the outcome to a small set of strings. It returns "ok" when the reply's ok is true
	 * and "no_disponible" on 404. It returns "sin_conexion" on any other non-200 status, an empty
	 * body or any exception. Otherwise it returns the reply's motivo, or "clave_incorrecta" when
	 * motivo is missing. Example: {"ok":false,"motivo":"expirada"} returns "expirada";
	 * {"ok":false} returns "clave_incorrecta".
	 */
	public String validarClaveEnrolamiento(String idClient, String clave) {			
		CloseableHttpResponse response = null;
		CloseableHttpClient httpClient = null;
		
		try {
			String url = this.utils.getURL() + "/validarClaveEnrolamiento";
			httpClient = HttpClients.createDefault();
			HttpPost request = new HttpPost(url);
			addAuthorizationHeader(request, app);
			request.addHeader("Content-Type", "application/json");
			request.addHeader("Accept", "application/json");
			
			// Sets explicit limits so a slow server turns into "sin_conexion": 4 s to connect, 4 s
			// to obtain a pooled connection, and 8 s of read inactivity.
			RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(4000)
				.setConnectionRequestTimeout(4000)
				.setSocketTimeout(8000)
				.build();
			request.setConfig(config);
			
			JSONObject cuerpo = new JSONObject();
			cuerpo.put("idClient", idClient);
			cuerpo.put("clave", clave);			
			request.setEntity(new StringEntity(cuerpo.toString(), "UTF-8"));
			
			response = httpClient.execute(request);			
			int statusCode = response.getStatusLine().getStatusCode();
			// The 401 check comes before the others, so the token is renewed and the call repeated
			// before a 404 or other status is judged.
			if (statusCode == 401) {
				fetchNewToken();
				return validarClaveEnrolamiento(idClient, clave);
			}
			// A 404 means the route is absent on this server; a distinct value lets callers tell
			// that apart from a network failure.
			if (statusCode == 404) {
				//La API no tiene el endpoint
				logger.info("validarClaveEnrolamiento no disponible en la API");
				return "no_disponible";
			}
			if (statusCode != 200) {
				return "sin_conexion";
			}
			
			String texto = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (texto == null || texto.trim().isEmpty()) {
				return "sin_conexion";
			}
			JSONObject j = new JSONObject(texto);
			// A missing ok counts as false, so the key is accepted only when the reply says so
			// explicitly.
			if (j.optBoolean("ok", false)) {
				return "ok";
			}
			return j.optString("motivo", "clave_incorrecta");
		}
		catch(Exception e) {
			logger.info("validarClaveEnrolamiento: " + e.toString());
			return "sin_conexion";
		}
		finally {
			try {
				if (response != null) {
					response.close();
				}
				if (httpClient != null) {
					httpClient.close();
				}
			}
			catch (Exception e) {}
		}
	}	

	/**
	 * Consulta a la API StaffAttendance la última marca ("type") registrada
	 * para el RUT desde el timestamp indicado. Devuelve null si no hay marca,
	 * no hay conexión o la API no expone el endpoint.
	 */
	public JSONObject getUltimaMarca(int rut, long desde) {
		// desde is sent as the decimal text of the long. The 2.5 s connect and pool limits and 3.5
		// s read limit bound the wait, since every failure, including a timeout, maps to null.
		CloseableHttpResponse response = null;
		CloseableHttpClient httpClient = null;
		HttpGet request = null;
		try {
			String route = "/getUltimaMarca";
			String url = this.utils.getURL() + route;
			httpClient = HttpClients.createDefault();
			request = new HttpGet(url);
			addAuthorizationHeader(request, app);
			RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(2500)
				.setConnectionRequestTimeout(2500)
				.setSocketTimeout(3500)
				.build();
			request.setConfig(config);
			
			URI uri = new URIBuilder(request.getURI())
				.addParameter("rut", String.valueOf(rut))
				.addParameter("desde", String.valueOf(desde))
				.build();
			request.setURI(uri);
			
			response = httpClient.execute(request);						
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 401) {
				fetchNewToken();
				return getUltimaMarca(rut, desde);
			}
			if (statusCode == 404) {
				//Endpoint no disponible en la API
				logger.info("getUltimaMarca no disponible en la API, se usa el historial local");
				return null;
			}
			if (statusCode != 200) {
				return null;
			}
			
			String cuerpo = EntityUtils.toString(response.getEntity(), "UTF-8");
			// The literal body null is handled here directly, since new JSONObject("null") would
			// throw and only reach the same null through the catch.
			if (cuerpo == null || cuerpo.trim().isEmpty() || cuerpo.trim().equals("null")) {
				return null;
			}
			JSONObject j = new JSONObject(cuerpo);
			// An object without type counts as no mark, so {} or an error object returns null
			// while an object such as {"type":…} is returned whole.
			return j.has("type") ? j : null;
		}
		catch (Exception e) {
			logger.info("getUltimaMarca: " + e.toString());
			return null;
		}
		finally {
			try {
				if (response != null) {
					response.close();
				}
				if (httpClient != null) {
					httpClient.close();
				}
			}
			catch (Exception e) {}
		}
	}	

	/**
	 * Returns the reply body as raw text without parsing it. A body with any status other than 401
	 * comes back the same way as a successful one, an empty body gives "", and an exception gives
	 * "ERROR". rut and fecha are passed through as given.
	 */
	public String getRotationsException(String rut, String fecha)
	{
		String outString = "";
		CloseableHttpResponse response = null;
		CloseableHttpClient httpClient = null;
		HttpGet request = null;
		try
		{
			String route = "/getRotationsException";
			String url = this.utils.getURL()+route;
		 	httpClient =  HttpClients.createDefault();		
			request = new HttpGet(url);
			addAuthorizationHeader(request, app);
		 	URI uri = new URIBuilder(request.getURI())
		       .addParameter("rut", rut)
		       .addParameter("fecha", fecha)
		       .build();
		 	request.setURI(uri);
		 	response =  httpClient.execute(request);

		 	int statusCode = response.getStatusLine().getStatusCode();
         	if (statusCode == 401) { // Unauthorized
                fetchNewToken();
                return getRotationsException(rut, fecha);
            }
         	
         	outString = EntityUtils.toString(response.getEntity(), "UTF-8");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			logger.error(ex.toString());
			outString = "ERROR";
		}
		finally
		{
			try
			{
				response.close();
				httpClient.close();
			}
			catch(Exception e) {}
		}
		
		return outString;
	}	
	
	/**
	 * Looks up an EmpresaServiciosTransitorios by rut with two nested try blocks. The inner one
	 * owns the response and closes it in its finally. The outer one owns the client and prints a
	 * message when closing it fails. Returns null on an empty body, a non-object body or any
	 * failure.
	 */
	public EmpresaServiciosTransitorios getEST(String rut)
	{
		EmpresaServiciosTransitorios returnData = null;
		CloseableHttpClient httpClient = null;
		try
		{
			HttpGet request = null;
			CloseableHttpResponse response = null;
		 	try
		 	{
				String route = "/getEST";
				String url = this.utils.getURL()+route;
			 	httpClient =  HttpClients.createDefault();		
				request = new HttpGet(url);
				addAuthorizationHeader(request, app);
			 	URI uri = new URIBuilder(request.getURI())
			       .addParameter("rut", rut)
			       .build();
			 	request.setURI(uri);
			 	response =  httpClient.execute(request);
			 	
			 	int statusCode = response.getStatusLine().getStatusCode();
	         	if (statusCode == 401) { // Unauthorized
	                fetchNewToken();
	                return getEST(rut);
	            }
		 		
	        	String strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");			
				if(!strResponse.equals(""))
		    	{	    		
					JSONObject jsonObj = new JSONObject(strResponse);
		        	Gson g = new Gson();
					returnData = g.fromJson(jsonObj.toString(), EmpresaServiciosTransitorios.class);
				}		 	
		 	}
		 	catch(Exception ex)
			{
				ex.printStackTrace();
				logger.error(ex.toString());
			}
			finally
			{
				response.close();
			}	
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			logger.error(ex.toString());
		}
		finally
		{
			try
			{
				httpClient.close();
			}
			catch(Exception e) 
			{
				e.printStackTrace();
				System.out.println("ERROR CLOSING HTTPCLIENT");
			}
			
		}
		
		return returnData;
	}
		
	/**
	 * Same nested structure as getEST, returning the Reader for readerId or null under the same
	 * conditions.
	 */
	public Reader getReaderById(String readerId)
	{
		Reader returnReader = null;
		CloseableHttpClient httpClient = null;
		try
		{
			HttpGet request = null;
			CloseableHttpResponse response = null;
		 	try
		 	{
				String route = "/getReaderById";
				String url = this.utils.getURL()+route;
			 	httpClient =  HttpClients.createDefault();		
				request = new HttpGet(url);
				addAuthorizationHeader(request, app);
			 	URI uri = new URIBuilder(request.getURI())
			       .addParameter("readerId", readerId)
			       .build();
			 	request.setURI(uri);
			 	response =  httpClient.execute(request);
			 	
			 	int statusCode = response.getStatusLine().getStatusCode();
	         	if (statusCode == 401) { // Unauthorized
	                fetchNewToken();
	                return getReaderById(readerId);
	            }
		 		
	        	String strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");			
				if(!strResponse.equals(""))
		    	{	    		
					JSONObject jsonObj = new JSONObject(strResponse);
		        	Gson g = new Gson();
		        	returnReader = g.fromJson(jsonObj.toString(), Reader.class);
				}		 	
		 	}
		 	catch(Exception ex)
			{
				ex.printStackTrace();
				logger.error(ex.toString());
			}
			finally
			{
				response.close();
			}	
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			logger.error(ex.toString());
		}
		finally
		{
			try
			{
				httpClient.close();
			}
			catch(Exception e) 
			{
				e.printStackTrace();
				System.out.println("ERROR CLOSING HTTPCLIENT");
			}
			
		}
		
		return returnReader;
	}
	
	/**
	 * Fetches one Position, sending the id under the name cargoId; null on an empty body, a
	 * non-object body or any failure.
	 */
	public Position getCargo(String id_cargo)
	{
		Position returnPosition = null;
		CloseableHttpResponse response = null;
		HttpGet request = null;
		CloseableHttpClient httpClient = null;
		try
		{
			String route = "/getCargo";
			String url = this.utils.getURL()+route;
		 	httpClient =  HttpClients.createDefault();				
			request = new HttpGet(url);
			addAuthorizationHeader(request, app);
		 	URI uri = new URIBuilder(request.getURI())
		       .addParameter("cargoId", id_cargo)
		       .build();
		 	request.setURI(uri);
		 	response =  httpClient.execute(request);

		 	int statusCode = response.getStatusLine().getStatusCode();
         	if (statusCode == 401) { // Unauthorized
                fetchNewToken();
                return getCargo(id_cargo);
            }
         	
         	String strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");			
			if(!strResponse.equals(""))
	    	{	    		
				JSONObject jsonObj = new JSONObject(strResponse);
	        	Gson g = new Gson();
				returnPosition = g.fromJson(jsonObj.toString(), Position.class);
			}		 	
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			logger.error(ex.toString());
		}
		finally
		{
    		try
    		{
    			response.close();
    			httpClient.close();
    		}
    		catch(Exception e) {}

		}
		
		return returnPosition;
	}

	/**
	 * Fetches one Client, sending the id as cliente_id; null under the same conditions as
	 * getCargo.
	 */
	public Client getCliente(String id_cliente)
	{
		Client returnClient = null;
		CloseableHttpResponse response = null;
		HttpGet request = null;
		CloseableHttpClient httpClient = null;
		try
		{
			String route = "/getCliente";
			String url = this.utils.getURL()+route;
		 	httpClient =  HttpClients.createDefault();		
			request = new HttpGet(url);
			addAuthorizationHeader(request, app);
		 	URI uri = new URIBuilder(request.getURI())
		       .addParameter("cliente_id", id_cliente)
		       .build();
		 	request.setURI(uri);
		 	response =  httpClient.execute(request);

		 	int statusCode = response.getStatusLine().getStatusCode();
         	if (statusCode == 401) { // Unauthorized
                fetchNewToken();
                return getCliente(id_cliente);
            }
         	
         	String strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");			
			if(!strResponse.equals(""))
	    	{	    		
				JSONObject jsonObj = new JSONObject(strResponse);
	        	Gson g = new Gson();
				returnClient = g.fromJson(jsonObj.toString(), Client.class);
			}		 	
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			logger.error(ex.toString());
		}
		finally
		{
    		try
    		{
    			response.close();
    			httpClient.close();
    		}
    		catch(Exception e) {}

		}
		
		return returnClient;
	}
	

	/**
	 * Returns the reply body parsed as a decimal integer. A body with any status other than 401 is
	 * parsed the same way. A body that is empty, has surrounding spaces or is not a number makes
	 * parseInt throw and leaves 0. Example: "1" returns 1, "ok" returns 0, so a 0 result cannot be
	 * told apart from a failure.
	 */
	public Integer checkSimpleQuery()
	{
		Integer result = 0;		
		CloseableHttpResponse response = null;
		HttpGet request = null;
		CloseableHttpClient httpClient = null;
		try
		{
			String route = "/checkSimpleQuery";
			String url = this.utils.getURL()+route;
		 	httpClient =  HttpClients.createDefault();		
			request = new HttpGet(url);
			addAuthorizationHeader(request, app);
		 	URI uri = new URIBuilder(request.getURI()).build();
		 	request.setURI(uri);
		 	response =  httpClient.execute(request);

		 	int statusCode = response.getStatusLine().getStatusCode();
         	if (statusCode == 401) { // Unauthorized
                fetchNewToken();
                return checkSimpleQuery();
            }
         	
         	String strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");			
			result = Integer.parseInt(strResponse);		 	
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			logger.error(ex.toString());
		}
		finally
		{
    		try
    		{
    			response.close();
    			httpClient.close();
    		}
    		catch(Exception e) {}

		}
		
		return result;
	}
	
	/**
	 * Builds a Calendar for the server's current time in the store's zone. It reads fechaHora from
	 * /getFechaHora as epoch milliseconds held in a string. It then asks getTimezone for the
	 * store's Timezone and uses its gmt text as a java.util.TimeZone id. Returns null when the
	 * first request fails, or when fechaHora is missing or is not a string.
	 */
	public Calendar getDateFromStaffAttendanceWeb(Store tienda)
	{
		Calendar calStore = null;
		
		 try 
		 {
			String route = "/getFechaHora";
			String url = this.utils.getURL()+route;
		 	CloseableHttpClient httpClient = HttpClients.createDefault();
		 	HttpGet request = new HttpGet(url);
		 	addAuthorizationHeader(request, app);
		 	CloseableHttpResponse response = httpClient.execute(request);
		 	
		 	int statusCode = response.getStatusLine().getStatusCode();
         	if (statusCode == 401) { // Unauthorized
                fetchNewToken();
                return getDateFromStaffAttendanceWeb(tienda);
            }
		 	
		 	String strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");			
			JSONObject jsonObj = new JSONObject(strResponse);
			
			// The cast needs fechaHora to be a JSON string; a numeric value throws
			// ClassCastException, and the outer catch returns null.
			String tmpFechaHora = (String) jsonObj.get("fechaHora");			
			// The client is closed before getTimezone runs, because getTimezone opens its own
			// client. The response is never closed here, and on the 401 path and on exceptions
			// neither is this client.
			httpClient.close();
			
			// Failures in this block are printed and leave calStore null, for example a null
			// tienda, a null Timezone from getTimezone, or a null gmt.
			try
			{
				String idTimezone = tienda.getIdTimezone();
				System.out.println("Timezone tienda: "+idTimezone);
				Timezone timezone = getTimezone(idTimezone);
				String gmtString = timezone.getGmt();
				// TimeZone.getTimeZone falls back to GMT for an id it does not recognise, so an
				// unexpected gmt string gives a GMT calendar rather than an error. calStore is
				// assigned before the time is set. So if fechaHora is not a decimal number,
				// parseLong throws and the calendar returned holds this machine's current time in
				// that zone.
				calStore = Calendar.getInstance(TimeZone.getTimeZone(gmtString));
				calStore.setTimeInMillis(Long.parseLong(tmpFechaHora));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		 	
		 }catch( Exception e ) 
		 {
			 e.printStackTrace();
			 calStore = null;
		 }
		 
		 return calStore;
	}

	/**
	 * Fetches one Timezone by timezone_id. It returns null on an empty body, a non-object body or
	 * any failure, which getDateFromStaffAttendanceWeb turns into a null calendar.
	 */
	public Timezone getTimezone(String idTimezone)
	{
		Timezone returnTimezone = null;
		CloseableHttpResponse response = null;
		HttpGet request = null;
		CloseableHttpClient httpClient = null;
		try
		{
			String route = "/getTimezone";
			String url = this.utils.getURL()+route;
		 	httpClient =  HttpClients.createDefault();		
			request = new HttpGet(url);
			addAuthorizationHeader(request, app);
		 	URI uri = new URIBuilder(request.getURI())
		       .addParameter("timezone_id", idTimezone)
		       .build();
		 	request.setURI(uri);
		 	response =  httpClient.execute(request);
		 	
		 	int statusCode = response.getStatusLine().getStatusCode();
         	if (statusCode == 401) { // Unauthorized
                fetchNewToken();
                return getTimezone(idTimezone);
            }

         	String strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");			
			if(!strResponse.equals(""))
	    	{
				JSONObject jsonObj = new JSONObject(strResponse);
	        	Gson g = new Gson();
	        	returnTimezone = g.fromJson(jsonObj.toString(), Timezone.class);
			}		 	
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			logger.error(ex.toString());
		}
		finally
		{
    		try
    		{
    			response.close();
    			httpClient.close();
    		}
    		catch(Exception e) {}

		}
		
		return returnTimezone;
	}
	
	
	/**
	 * Forwards a mail through the sendMailWithoutAttachment route as a JSON body. It needs subject
	 * and html_body as strings and a to value from i_jsonObj, and copies them as given. cc is
	 * optional: when absent, a message is printed and cc is left out. The sender, a fixed bcc
	 * list, source "attendance" and priority "99" (sent as a string) are added here.
	 */
	public int sendMail(JSONObject i_jsonObj)
    {
	 // Returns the HTTP status of the send, -1 on any exception. A 401 renews the token and sends
	 // again; any other non-200 status is returned as is.
	 int statusCode = -1;
     HttpPost request = null;
     CloseableHttpResponse response = null;
	    try
	    {	
	    	 String asunto = (String)i_jsonObj.get("subject");
	         String mensaje = (String)i_jsonObj.get("html_body");
           
	         CloseableHttpClient httpClient = HttpClients.createDefault();
           
             request = new HttpPost(new Utils().getURL()+"/sendMailWithoutAttachment");
             JSONObject jsonObjAux = new JSONObject();
             request.setHeader("Accept","application/json");
             request.addHeader("Content-Type", "application/json");
             addAuthorizationHeader(request, app);
             request.addHeader("Charset","utf-8");		
     		jsonObjAux.put("from", "info@correo.example");
     		jsonObjAux.put("subject", asunto);
     		jsonObjAux.put("content", mensaje);
     		jsonObjAux.put("to", i_jsonObj.get("to"));
     		
     		try
     		{
     			// get throws JSONException when cc is absent; catching it here is what makes cc
     			// optional without failing the whole send.
     			jsonObjAux.put("cc", i_jsonObj.get("cc"));
     		}
     		catch(Exception e)
     		{
     			System.out.println("No existe CC para este correo");
     		}
     		
     		// bcc is always this one-element array; no bcc value from i_jsonObj is copied.
     		JSONArray bcc = new JSONArray();
     		bcc.put("info@correo.example");
     		jsonObjAux.put("bcc", bcc);
     		jsonObjAux.put("source", "attendance");
     		jsonObjAux.put("priority", "99");
     		
		    // ContentType fixes UTF-8 for the body text, matching the Charset header added above.
		    StringEntity entity = new StringEntity(jsonObjAux.toString(),
		            ContentType.create("application/json", Consts.UTF_8));
		    request.setEntity(entity);
		    System.out.println("Request: "+request.toString());
           
             response = httpClient.execute(request);
             
             // The 401 check comes before statusCode is assigned, so on that path the caller sees
             // the retry's status rather than -1.
             int statusCodeReq = response.getStatusLine().getStatusCode();
             if (statusCodeReq == 401) { // Unauthorized
                 fetchNewToken();
                 return sendMail(i_jsonObj);
             }
             
             statusCode = response.getStatusLine().getStatusCode();
             // The body is decoded without an explicit charset, unlike the other methods, which
             // pass UTF-8; here it is read only to be printed.
             String json = EntityUtils.toString(response.getEntity());
             System.out.println("JSON: "+json);
             System.out.println("statusCode: "+statusCode);
             
             if(statusCode == 200 ){
	            	System.out.println("Se ha enviado un mail a: "+i_jsonObj.get("to").toString()+" correctamente!");
	           }
	    }
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    	statusCode = -1;
	    	try
			{
	    		// Without a server there is no response (nor a request when the keys are missing).
	    		if (response != null)
	    			response.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
	    	if (request != null)
	    		request.releaseConnection();
	    }
	    
	    return statusCode;
    }
	
	/**
	 * Answers whether getUsuarioRut finds a user for id, which must be the rut as decimal text;
	 * "abc" or a value beyond int range throws NumberFormatException and gives false. A lookup
	 * failure or a user whose rut is 0 also counts as absent, so network trouble and an unknown
	 * rut both return false.
	 */
	public boolean UsuarioExiste(String id)
	{
		boolean existe = false;
		
		User usuario = null;
		try {
			usuario  = getUsuarioRut(Integer.parseInt(id));
			if(usuario != null && usuario.getRut() != 0) {
				existe = true;
			}
		}catch(Exception ex) {
			ex.printStackTrace();
			logger.error(ex.toString());
		}
		
		return existe;
	}
 }
