package com.fendenor.mda;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MDAComposer {
	
	private final String registryHost;
	private final int registryPort;
	private final RegistryItem currentRegistryItem;
	
	/**
	 * Each thread keeps its own alias cache, so every thread queries the registry once per alias.
	 * Entries are never evicted or refreshed.
	 */
	private static final ThreadLocal<HashMap<String, RegistryItem>> _RegistryCache=new ThreadLocal<HashMap<String, RegistryItem>>();
	
	private String lastReturnType=null;
	
	public MDAComposer(String alias) throws Exception {
		//Setup the cache if not already set up
		if(_RegistryCache.get()==null)_RegistryCache.set(new HashMap<String, RegistryItem>());
				
		//Fetch the location of the registry from system properties
		String host_port=System.getProperty("mda.registry");
		if(host_port==null)
			throw new Exception("Unknown address for MDA Registry. Please specify -Dmda.registry=<host>:<port>");
		//Parse the registry host and port
		int port_start=host_port.indexOf(':');
		// The port is split at the first ':'. A non-numeric port fails in parseInt with
		// NumberFormatException.
		if(port_start<0)
			throw new Exception("Malformed MDA Registry address. Please specify -Dmda.registry=<host>:<port>");
		registryHost=host_port.substring(0,port_start);
		registryPort=Integer.parseInt(host_port.substring(port_start+1));
		
		//Resolve alias with Registry
		currentRegistryItem=resolveAlias(alias);
		if(currentRegistryItem==null || currentRegistryItem.getURI()==null)
			throw new Exception("Failed to resolve alias '"+alias+"' with mda registry.");
	}
	
	/**
	 * Uses the given registry address and ignores the mda.registry property.
	 */
	public MDAComposer(String alias, String host, int port) throws Exception {
		if(_RegistryCache.get()==null)_RegistryCache.set(new HashMap<String, RegistryItem>());
		this.registryHost = host; this.registryPort = port;
		currentRegistryItem=resolveAlias(alias);
		if(currentRegistryItem==null || currentRegistryItem.getURI()==null)
			throw new Exception("Failed to resolve alias '"+alias+"' with mda registry.");
	}

	public String getLastReturnType(){
		return lastReturnType;
	}

	public JSONObject request(String... arguments) throws Exception{
		// Reset first so that a failed request leaves no stale type behind.
		lastReturnType=null;
				
		//Replace {} with ordered arguments and produce the full uri
		Pattern p = Pattern.compile("\\{.*?\\}"); 
		Matcher m = p.matcher(currentRegistryItem.getURI());
		StringBuffer sb = new StringBuffer();

		int replace_places=0;
		while(m.find()){
			// Arguments fill the {...} placeholders in order, so "/p/{id}/{type}" with
			// ("12345","private") gives "/p/12345/private". Fewer arguments than placeholders
			// throws ArrayIndexOutOfBoundsException, and extra arguments are ignored.
			// quoteReplacement keeps '$' and '\' in an argument literal.
			m.appendReplacement(sb, Matcher.quoteReplacement(arguments[replace_places++]));
		}
		m.appendTail(sb);
		String uri=sb.toString();
		
		//Perform GET request on the URI
		httpResponse response=doHTTPGET(currentRegistryItem.getHost(), currentRegistryItem.getPort(), uri);
		
		//if 200 then unwrap the response root value
		if(response.getReturnCode()==HttpURLConnection.HTTP_OK){
			// This is null when the root path is absent. It throws ClassCastException when the
			// root holds a non-object value.
			JSONObject out=(JSONObject)response.getResponse().optQuery(currentRegistryItem.getResponseRoot());
			lastReturnType=currentRegistryItem.getReturnType();
			return out;
		}
		throw new Exception("Failed to access service with responseCode : "+response.getReturnCode());
	}

	/**
	 * Resolve alias through the MDA Registry to the corresponding endpoint
	 * @param alias
	 * @return the target endpoint
	 * @throws Exception
	 */
	private RegistryItem resolveAlias(String alias) throws Exception{
		RegistryItem resolved=_RegistryCache.get().get(alias);
		if(resolved==null){
			httpResponse response=doHTTPGET(registryHost, registryPort, "/mda-registry/"+alias+"/endpoint");
			
			if(response.returnCode==HttpURLConnection.HTTP_OK){
				//Unwrap response for endpoint
				try{
					String uri=queryJSON(response.response, "/body/uri");
					String returnType=queryJSON(response.response, "/body/returnType");
					String rootPath=queryJSON(response.response, "/body/responseRoot");
					String hostPort=queryJSON(response.response, "/body/hostPort");
					String transactImpl=queryJSON(response.response, "/body/transactImpl");
										
					resolved=new RegistryItem(uri, returnType, rootPath, hostPort, transactImpl); 
					// Only successful resolutions are cached, so a failed alias is looked up again
					// on every attempt.
					_RegistryCache.get().put(alias, resolved);
				}catch(Exception e){
					// The message starts with a status code and a tab, and 0 marks a body that
					// could not be unwrapped.
					throw new Exception("0\tFailed top resolve alias with mda registry.");
				}
			}else
				throw new Exception(response.returnCode+"\tFailed to resolve alias with mda registry.");
		}
		return resolved;
	}
	
	/*
	 * Helper function to query a JSONObject giving a query and returning the answer as a string or null if does not exist.
	 */
	private String queryJSON(JSONObject j, String query){
		Object ans=j.optQuery(query);
		return (ans==null)?null:ans.toString();
	}
	
	/**
	 * Perform HTTP GET with content-type application/json on "http://" + host + ":" + port + path 
	 * @param host
	 * @param port
	 * @param path
	 * @return the response code of the HTTP GET request and, on 200, its body as a JSONObject
	 * @throws Exception
	 */
	private httpResponse doHTTPGET(String host, int port, String path) throws Exception{
		if(!path.startsWith("/"))path="/"+path;
		HttpURLConnection con = (HttpURLConnection) new URL("http://" + host + ":" + port + path)
				.openConnection();		
		con.setDoOutput(false);
		con.setRequestMethod("GET");
		con.setReadTimeout(15 * 1000);
		con.setRequestProperty("Content-Type", "application/json");
		con.connect();

		//Get response
		int responseCode=con.getResponseCode();

		JSONObject body = null;
		// The body is only read on 200, and callers must check the return code before using it.
		if(responseCode==HttpURLConnection.HTTP_OK)
			body = new JSONObject(new JSONTokener(con.getInputStream()));

		return new httpResponse(body, responseCode);
	}
		
	class httpResponse{
		final JSONObject response;
		final int returnCode;
		
		private httpResponse(JSONObject response, int returnCode){
			this.response = response; this.returnCode=returnCode;
		}

		public JSONObject getResponse(){return this.response;}
		public int getReturnCode(){return this.returnCode;}
	}
	
	class RegistryItem{
		final String URI;
		final String returnType;
		final String responseRoot;
		final String host;
		final int port;
		
		
		private RegistryItem(String uri, String returnType, String rootPath, String hostPort, String transactImpl){
			// Empty strings from the registry are normalised to null, so the constructors'
			// getURI()==null check also rejects an empty uri.
			URI= (uri!=null && uri.length()>0)?uri:null;
			this.returnType= (returnType!=null && returnType.length()>0)?returnType:null;
			this.responseRoot= (rootPath!=null && rootPath.length()>0)?rootPath:null;
			if(hostPort != null){
				//parse the endpoint host and port
				int port_start=hostPort.indexOf(':');
				// A hostPort with no ':' or an empty host part yields host null and port 0.
				if(port_start>0){
					host=hostPort.substring(0,port_start);
					port=Integer.parseInt(hostPort.substring(port_start+1));
				}else{
					host=null;
					port=0;
				}
			}else{
				host=null;
				port=0;
			}
		}
		
		private String getURI(){ return URI;}
		private String getReturnType(){ return returnType;}
		private String getResponseRoot(){ return responseRoot;}
		private String getHost(){ return host;}
		private int getPort(){ return port;}
		
	}
	
	public static void main(String args[]) throws Exception{
		MDAComposer test=new MDAComposer("Party.contacts");
		System.out.println(test.request("12345",  "private"));
	}
}
