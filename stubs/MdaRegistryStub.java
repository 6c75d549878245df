/*
 * Stand-in for the MDA Registry and the services registered in it: serves, on localhost,
 * the JSON object found at the request's path read as a JSON pointer into the data file.
 * Run: java -cp "target/lib/*" stubs/MdaRegistryStub.java <data file> <port>
 */
import com.sun.net.httpserver.HttpServer;
import java.io.FileReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MdaRegistryStub {
	public static void main(String args[]) throws Exception {
		JSONObject data=new JSONObject(new JSONTokener(new FileReader(args[0])));
		HttpServer server=HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[1])), 0);
		server.createContext("/", exchange -> {
			String path=exchange.getRequestURI().getPath();
			Object found=data.optQuery(path);
			int status=(found instanceof JSONObject)?200:404;
			byte[] body=(status==200?found.toString():"{}").getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, body.length);
			try(OutputStream out=exchange.getResponseBody()){ out.write(body); }
			System.out.println(exchange.getRequestMethod()+" "+path+" "+status);
		});
		server.start();
	}
}
