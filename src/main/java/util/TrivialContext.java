package util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The base of a context: the project folder, its files and the messages handed to the host.
 */
public class TrivialContext {
	/**
	 * The same boundary goes in the request header and between parts, so both must use this one
	 * value.
	 */
	private static final String BOUNDARY = "----------------3243F6A8885A308D31319";
	protected File baseDir;
	protected String classpath, encoding, output, upload;
	protected ContextBuffer buf;
	protected Process process;
	// standard input of the running program
	protected OutputStream out;
	// paths relative to baseDir, '/' between folders
	protected ArrayList<String> sources, hiddens;
	/**
	 * volatile so a host thread polling isRunning sees changes made by another thread.
	 */
	private volatile boolean running;
	
	protected void initialize(HashMap<String,String> properties) throws IOException {
		baseDir = new File(properties.get("basedir")).getCanonicalFile();
		encoding = properties.get("encoding");
		// With no encoding given, UTF-8 is used for saved files, decoded program output and part
		// headers.
		if(encoding==null) encoding = "UTF-8";
		output = properties.get("output");
		upload = properties.get("upload");
	}
	
	protected void loadContents() throws IOException {
		sources = new ArrayList<String>();
		hiddens = new ArrayList<String>();
		addFiles(baseDir, "");
	}
	
	private void addFiles(File dir, String prefix){
		File[] files = dir.listFiles();
		// listFiles gives null for an unreadable folder or a non-folder, which is then skipped
		// instead of throwing.
		if(files==null) return;
		for(File f : files){
			String path = prefix + f.getName();
			// For example, b.c inside folder a is listed as "a/b.c".
			if(f.isDirectory()) addFiles(f, path + "/");
			else addPath(path);
		}
	}
	
	// a file or folder named ".*" hides the file
	private void addPath(String path){
		(("/" + path).contains("/.") ? hiddens : sources).add(path);
	}
	
	protected void saveContents(String path, String contents) throws IOException {
		File file = new File(baseDir, path);
		// For a path like "sub/bad.c" this creates any missing folders.
		file.getParentFile().mkdirs();
		Writer w = new OutputStreamWriter(new FileOutputStream(file), encoding);
		w.write(contents);
		w.close();
		// Only a new path is listed, so saving the same file twice adds no duplicate.
		if(!sources.contains(path) && !hiddens.contains(path)) addPath(path);
	}
	
	/**
	 * Writes one multipart/form-data part holding the file fname of baseDir.
	 */
	protected void uploadSingleFile(String fname, DataOutputStream dos, byte[] bytes, String encoding) throws IOException {
		writePart(new File(baseDir, fname), fname, dos, bytes, encoding);
	}
	
	private static void writePart(File file, String fname, DataOutputStream dos, byte[] bytes, String encoding) throws IOException {
		// Each part opens with CRLF and "--" + BOUNDARY. The closing "--" + BOUNDARY + "--" must
		// come after the last part.
		dos.write(String.format("\r\n--%s\r\nContent-Disposition: form-data; name=\"file\"; filename=\"%s\"\r\n" +
				"Content-Type: application/octet-stream\r\n\r\n", BOUNDARY, fname).getBytes(encoding));
		InputStream in = new FileInputStream(file);
		int len;
		try{
			// A zero-length buffer would make read return 0 forever, so bytes must not be empty.
			while((len = in.read(bytes))>=0){ dos.write(bytes, 0, len); }
		}
		finally{ in.close(); }
	}
	
	/**
	 * Posts the file at path to url as multipart/form-data.
	 */
	protected void uploadFile(String path, String url) throws IOException {
		URLConnection urlCon = new URL(url).openConnection();
		urlCon.setDoOutput(true);
		urlCon.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		DataOutputStream dos = new DataOutputStream(urlCon.getOutputStream());
		// path is resolved against the working directory, not baseDir, and only its name is sent
		// as the filename.
		File file = new File(path);
		try{
			writePart(file, file.getName(), dos, new byte[1024], encoding);
			dos.writeBytes(String.format("\r\n--%s--\r\n", BOUNDARY));
		}
		finally{ dos.close(); }
		// Reading the response sends the request, and an HTTP error status surfaces here as an
		// IOException.
		urlCon.getInputStream().close();
	}
	
	protected void addMessage(String type, String msg){
		buf.add(type, msg);
	}
	
	/**
	 * Returns the messages added since the last call, each a {type, text} pair.
	 */
	public ArrayList<String[]> getMessages(){
		return buf.takeMessages();
	}
	
	/**
	 * Returns a writer whose text becomes a message of the type when it is flushed.
	 */
	protected PrintWriter getWriter(final String type){
		// This PrintWriter does not autoflush, so println alone adds no message; only flush or
		// close does.
		return new PrintWriter(new StringWriter(){
			@Override
			public void flush(){
				StringBuffer text = getBuffer();
				if(text.length() > 0) addMessage(type, text.toString());
				// Clearing the live buffer makes each flush carry only the text written since the
				// previous flush, and an empty flush adds nothing.
				text.setLength(0);
			}
			
			@Override
			public void close(){ flush(); }
		});
	}
	
	public boolean isRunning(){
		return running;
	}
	
	protected void setRunning(boolean running){
		this.running = running;
	}
	
	protected Thread connectStream(String type, InputStream in){
		return connectStream(type, in, null);
	}
	
	/**
	 * Starts a thread that reads in to its end and adds what it reads as messages of the type,
	 * or, where copy is given, writes it into copy and closes copy.
	 */
	protected Thread connectStream(final String type, final InputStream in, final OutputStream copy){
		Thread t = new Thread(new Runnable(){
			@Override
			public void run() {
				int len;
				try {
					if(copy==null){
						Reader r = new InputStreamReader(in, encoding);
						char[] chars = new char[1024];
						// Each read chunk becomes its own message, so one line can be split across
						// several messages.
						while((len = r.read(chars))>=0){ addMessage(type, new String(chars, 0, len)); }
					}
					else{
						byte[] bytes = new byte[1024];
						while((len = in.read(bytes))>=0){ copy.write(bytes, 0, len); }
						copy.close();
					}
				} catch (IOException e) {
					// On a read or write failure the text becomes an ERROR message, and in the
					// copy case copy is left unclosed.
					addMessage("ERROR", e.getMessage());
				}
			}
		});
		t.start();
		return t;
	}
	
	protected String findJavaExecutable(){
		String exe = System.getProperty("os.name").startsWith("Windows") ? "java.exe" : "java";
		// java.home points at the running JVM, so the child runs on the same Java.
		return new File(new File(System.getProperty("java.home"), "bin"), exe).getPath();
	}
}
