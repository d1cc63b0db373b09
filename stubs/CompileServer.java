/*
 * Stand-in for the compile server that NestedVMContext posts its C/C++ files to, and for the page
 * that receives run's uploaded output. The real server turns C into JVM bytecode; this one builds a
 * native program with this machine's gcc or g++ and answers a Main.class that runs it from its
 * temporary folder. Start: java stubs/CompileServer.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.tools.ToolProvider;

public class CompileServer {
	public static void main(String[] args) throws IOException {
		File uploads = Files.createTempDirectory("uploads").toFile();
		HttpServer server = start(Integer.parseInt(args[0]), uploads);
		String url = "http://localhost:" + server.getAddress().getPort();
		System.out.println("compiler: " + url + "/compile\nupload:   " + url + "/upload (stored in " + uploads + ")");
	}

	public static HttpServer start(int port, final File uploads) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/compile", new HttpHandler(){
			public void handle(HttpExchange ex) throws IOException {
				try {
					compile(ex);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
		});
		server.createContext("/upload", new HttpHandler(){
			public void handle(HttpExchange ex) throws IOException {
				for(Map.Entry<String, byte[]> part : parts(ex).entrySet()){
					Files.write(new File(uploads, part.getKey()).toPath(), part.getValue());
				}
				reply(ex, "text/plain", "stored\n".getBytes());
			}
		});
		server.start();
		return server;
	}

	private static void compile(HttpExchange ex) throws IOException, InterruptedException {
		File dir = Files.createTempDirectory("compile").toFile();
		File src = new File(dir, "src"), program = new File(dir, "program");
		ArrayList<String> cmd = new ArrayList<String>();
		cmd.add("gcc");
		for(Map.Entry<String, byte[]> part : parts(ex).entrySet()){
			File file = new File(src, part.getKey());
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), part.getValue());
			String name = file.getName().toLowerCase();
			String suffix = name.substring(name.lastIndexOf('.') + 1);
			if(suffix.matches("c|cc|cpp|cxx|cp|c\\+\\+")) cmd.add(file.getPath());
			if(suffix.matches("cc|cpp|cxx|cp|c\\+\\+")) cmd.set(0, "g++");
		}
		cmd.add("-I" + src);
		cmd.add("-o");
		cmd.add(program.getPath());
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		byte[] messages = p.getInputStream().readAllBytes();
		if(p.waitFor() != 0){
			reply(ex, "text/plain", messages);
			return;
		}
		// Main runs the program with its own arguments and streams, and exits with its code
		File main = new File(dir, "Main.java");
		Files.write(main.toPath(), ("public class Main { public static void main(String[] args) throws Exception {\n"
				+ "java.util.List<String> cmd = new java.util.ArrayList<String>(java.util.Arrays.asList(args));\n"
				+ "cmd.add(0, \"" + program.getPath().replace("\\", "\\\\") + "\");\n"
				+ "System.exit(new ProcessBuilder(cmd).inheritIO().start().waitFor()); } }\n").getBytes());
		ToolProvider.getSystemJavaCompiler().run(null, null, null, main.getPath());
		reply(ex, "application/octet-stream", Files.readAllBytes(new File(dir, "Main.class").toPath()));
	}

	// file name -> bytes of each part of a multipart/form-data body
	private static Map<String, byte[]> parts(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String delim = "\r\n--" + type.substring(type.indexOf("boundary=") + 9);
		String body = "\r\n" + new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1");
		Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
		for(int at = body.indexOf(delim); at >= 0 && !body.startsWith("--", at + delim.length()); ){
			int start = body.indexOf("\r\n\r\n", at + delim.length()) + 4;
			String head = body.substring(at, start);
			int name = head.indexOf("filename=\"") + 10;
			at = body.indexOf(delim, start);
			parts.put(new String(head.substring(name, head.indexOf('"', name)).getBytes("ISO-8859-1"), "UTF-8"),
					body.substring(start, at).getBytes("ISO-8859-1"));
		}
		return parts;
	}

	private static void reply(HttpExchange ex, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
