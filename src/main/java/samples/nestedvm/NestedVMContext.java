/*
 * Compiles a project's C and C++ sources on a remote compiler into Main.class, then runs that
 * class as a Java child process. configure sets up the buffer and classpath and then calls
 * loadContents, whose override triggers a compile. compileCProgram compares source timestamps
 * against Main.class and posts the sources and headers as a multipart form. It writes a binary
 * reply into Main.class or returns a text reply as diagnostics. run starts java on Main and wires
 * its streams to the context's channels, and a watcher thread clears the process and prints the
 * prompt once everything has finished.
 */
package samples.nestedvm;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import util.ContextBuffer;
import util.DupWriter;
import util.TrivialContext;

public class NestedVMContext extends TrivialContext {
	private static final String PROMPT =  "<span style='color:orange;'>WappenNestedVM&gt; </span>";
	/**
	 * Delimiter announced in the Content-Type header and used for the closing marker; the uploaded
	 * parts must use this same string.
	 */
	private static final String BOUNDARY = "----------------3243F6A8885A308D31319";
	private String compiler;
	
	public void configure(HashMap<String,String> properties) throws IOException{
		super.initialize(properties);
		
		// when decendant class called configure first
		if(compiler==null) compiler = properties.get("compiler");
		
		if(buf==null) buf = new ContextBuffer();
		// The trailing path separator ends a one-entry classpath, which prepareArgs passes to
		// -classpath so the JVM finds Main.class in baseDir.
		classpath = baseDir.getCanonicalPath();
		classpath += File.pathSeparator;
		// Because loadContents is overridden below, configuring also compiles the C program.
		loadContents();
	}

	@Override
	protected void loadContents() throws IOException {
		super.loadContents();
		compileCProgram();
	}
	
	/**
	 * Takes the text from the last dot onward, dot included: "main.C" gives ".C", and "Makefile"
	 * gives "".
	 */
	private static String extractSuffix(String fname){
		int pos = fname.lastIndexOf('.');
		// no extension: no suffix to match
		if(pos < 0) return "";
		return fname.substring(pos);
	}
	
	/**
	 * Lowercasing first makes ".C" and ".CPP" count as sources.
	 */
	private static boolean isCSourceSuffix(String suffix){
		suffix = suffix.toLowerCase();
		
		if(suffix.equals(".c") || suffix.equals(".cc") || suffix.equals(".cpp") || 
		   suffix.equals(".cxx") || suffix.equals(".cp") || suffix.equals(".c++"))
			return true;
		else
			return false;
	}
	
	private static boolean isCHeaderSuffix(String suffix){
		suffix = suffix.toLowerCase();
		
		if( suffix.equals(".h") || suffix.equals(".hh") || suffix.equals(".hpp") || 
			suffix.equals(".hxx") || suffix.equals(".hp") || suffix.equals(".h++"))
				return true;
		else
			return false;
	}
	
	/**
	 * Returns null when nothing needed compiling or the class was written; otherwise returns the
	 * text sent to err.
	 */
	public String compileCProgram(PrintWriter out, PrintWriter errorOut) throws IOException {
		// for displaying in console
		StringWriter sw = new StringWriter();
		// err writes into sw as well, so sw's contents become the return value on the timeout and
		// text-reply paths.
		PrintWriter err = new PrintWriter(new DupWriter(sw, errorOut));
		
		URL compilerURL = new URL(compiler);
		URLConnection urlCon;
		ArrayList<String> uploads =  new ArrayList<String>();
		
		/* decide if need to compile */
		// check time stamp of main class
		boolean newer = false;
		// When Main.class is missing, timeClass stays 0 and any existing source forces a compile.
		// Example: Main.class at 1000 and a header at 1500 sets newer to true.
		long timeClass = 0;
		File classFile = new File(baseDir, "Main.class");
		if(classFile.exists()) timeClass = classFile.lastModified();
		for(String source : sources){
			String suffix = extractSuffix(source);
			if(isCSourceSuffix(suffix) || isCHeaderSuffix(suffix)){
				// File.lastModified gives 0 for a missing file, so a listed but absent source
				// never triggers a compile.
				newer |= (new File(baseDir, source).lastModified() > timeClass);
				System.err.println(source);
				uploads.add(source);
			}
		}
		// hidden source files
		for(String source : hiddens){
			String suffix = extractSuffix(source);
			if(isCSourceSuffix(suffix) || isCHeaderSuffix(suffix)){
				newer |= (new File(baseDir, source).lastModified() > timeClass);
				System.err.println(source);
				uploads.add(source);
			}
		}
		// If the project holds no C files at all, newer stays false and the server is never
		// contacted.
		if(!newer){
			// uptodate, no need to compile
			return null;
		}
		
		// compile on server
		// delete old nestedvm class file
		classFile.delete();
		
		// Main.class was deleted just above, so if this request fails no stale class remains and
		// the next call recompiles from timeClass 0.
		urlCon = compilerURL.openConnection();
		System.err.println("openConnection");
		urlCon.setDoOutput(true);
		urlCon.setUseCaches(false);
		urlCon.setReadTimeout(10000);
		urlCon.setRequestProperty("Content-Type", String.format("multipart/form-data; boundary=%s", BOUNDARY));
		// Scratch buffer shared by every uploadSingleFile call.
		byte[] bytes = new byte[1024];
        // form binary data
        DataOutputStream dos = new DataOutputStream(urlCon.getOutputStream());
        try{
			for(String fname : uploads){
				super.uploadSingleFile(fname, dos, bytes, encoding);
			}
	        // The closing delimiter after all parts marks the end of the form for the server.
	        dos.writeBytes(String.format("\r\n--%s--\r\n", BOUNDARY));
	        // End of form data
	        dos.flush();
        }
        finally{ dos.close(); }
        System.err.println("sent");
        
        // write program to classFile
        // write plain-text compilation results in out
        String type = urlCon.getContentType();
        // getContentType yields null when no response header could be read, such as after the
        // 10-second read timeout, and that case is reported as a timeout.
        if(type==null){
        	// timeout compiler out of service
        	err.println("Connection timed out.");
        	err.flush();
        	err.close();
        	System.err.println("Connection timed out.");
        	return sw.toString();
        }
        else if(type.equals("application/octet-stream")){
        	// A binary reply is the compiled class, copied into Main.class in 1 KiB chunks.
        	InputStream is = urlCon.getInputStream();
        	if(classFile.exists()) classFile.delete();
        	OutputStream fileOut = new FileOutputStream(classFile);
        	byte[] bytebuf = new byte[1024];
        	int len;
        	boolean written = false;
        	try{
        		while((len = is.read(bytebuf))>=0){ fileOut.write(bytebuf, 0, len); }
        		written = true;
        	}
        	finally{
        		is.close(); fileOut.close();
        		// a partial class file would pass as up to date
        		if(!written) classFile.delete();
        	}
        	System.err.println("octet-stream/written.");
    		addMessage("STDOUT", "Compilation Finished!\n");
    		// Success also returns null, the same as the up-to-date case.
    		return null;
        }
        else{
        	// Any other content type is treated as compiler diagnostics and copied line by line
        	// into err.
        	InputStream is = urlCon.getInputStream();
        	// using plain text for now
        	BufferedReader br = new BufferedReader(new InputStreamReader(is));
        	String line;
        	try{
        		while((line=br.readLine())!=null){ err.println(line); }
        	}
        	finally{ br.close(); }
        	err.flush(); err.close();
        	System.err.println("plain-text/written.");
        	return sw.toString();
        }
	}

	/**
	 * Convenience form that uses the context's STDOUT and ERROR writers.
	 */
	public String compileCProgram() throws IOException {
		PrintWriter out = getWriter("STDOUT");
		PrintWriter err = getWriter("ERROR");
		
		return compileCProgram(out, err);
	}
	
	/**
	 * Returns 0 at once when a program is already running; otherwise it starts the process and
	 * returns 0 without waiting for it.
	 */
	public int run(String[] userArgs) throws IOException{
		if(isRunning()) return 0;
		
		final String args[] = prepareArgs(userArgs);
		// An empty envp gives the child no environment variables.
		final String envp[] = new String[0];
		
		
		final StringBuilder sb = new StringBuilder();
		sb.append("java"); sb.append(" ");
		// Starting at index 1 shows the JVM path as plain "java": args
		// {"/x/java","-classpath","cp","Main","a"} echo as "java -classpath cp Main a ".
		for(int i=1; i<args.length; i++){ sb.append(args[i]); sb.append(' '); }
		addMessage("ECHO", "<span style='color:green;'>"+escapeHtml(sb.toString())+"</span>\n");
		
		process = Runtime.getRuntime().exec(args, envp, baseDir);
		setRunning(true);
		
		// redirect output
		final File outfile;
		final Thread t1;
		if(output==null){
			outfile = null;
			t1 = connectStream("STDOUT", process.getInputStream());
		}
		else{
			// output to file...
			outfile = new File( baseDir, output);
			OutputStream outputFileStream = new FileOutputStream(outfile);
			t1 = connectStream("STDOUT", process.getInputStream(), outputFileStream);
		}
		final Thread t2 = connectStream("ERROR", process.getErrorStream());
		// Stores the child's stdin in the out field so later input can be fed to the program.
		out = process.getOutputStream();
		
		// wait until process exits
		Thread t = new Thread(new Runnable(){
			@Override
			public void run() {
				// Retries after an interrupt until the process has exited and both stream threads
				// have drained, so all output arrives before the prompt.
				while(true){
					try {
						process.waitFor();
						t1.join();
						t2.join();
						break;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				String outputLink = null;
				if(output!=null){
					try {
						outputLink = outfile.getCanonicalPath();
					} catch (IOException e) {
						outputLink = null;
					}
					// The file name is escaped for JavaScript and then for HTML because it sits
					// inside an onclick attribute; the link text is "null" if the canonical path
					// could not be resolved.
					String msg = String.format("<span style='color:grey;'>[output redirected to: <a href='#' onclick='view(\"%s\"); return false;'>%s</a>]</span>\n", escapeHtml(escapeJsString(output)), escapeHtml(String.valueOf(outputLink)));
					addMessage("STDOUT", msg);
					// now send output file to browser
					if(upload!=null){
						try {
							uploadFile(outputLink, upload);
						} catch (IOException ex) {
							addMessage("ERROR", ex.getMessage());
						}
		        	}
				}
				// done; the field is cleared before a new run may set it
				process = null;
				setRunning(false); 
				addMessage("STDOUT", PROMPT);
			}
		});
		t.start();
		return 0;
	}

	/**
	 * A synchronous variant: it sets no running flag and connects no streams, so the caller owns
	 * the returned Process.
	 */
	public Process exec(String[] userArgs) throws IOException{
		final String args[] = prepareArgs(userArgs);
		final String envp[] = new String[0];
		
		return Runtime.getRuntime().exec(args, envp, baseDir);
	}
	
	/**
	 * Escapes the five HTML-special characters, so "a<b" becomes "a&lt;b".
	 */
	private static String escapeHtml(String s){
		StringBuilder b = new StringBuilder(s.length());
		for(char c : s.toCharArray()){
			switch(c){
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '&': b.append("&amp;"); break;
			case '"': b.append("&quot;"); break;
			case '\'': b.append("&#39;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}
	
	private static String escapeJsString(String s){
		// Backslashes are doubled first so that the backslashes added by the later replacements
		// are not doubled again.
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}
	
	private String[] prepareArgs(String[] userArgs){
		String javaCommand = findJavaExecutable();
		
		final String className = "Main";
		int i = 0;
		// Four fixed slots (the JVM, -classpath, the classpath and Main) come before the user
		// arguments.
		final String args[] = new String[4 + userArgs.length];
		args[i++] = javaCommand;
		args[i++] = "-classpath";
		args[i++] = classpath;
		args[i++] = className;
		for(String arg : userArgs){
			args[i++] = arg;
		}
		return args;
	}
	
	/**
	 * Writes the file and then recompiles, returning diagnostics text or null.
	 */
	public String save(String path, String contents) throws IOException {
		saveContents(path, contents);
		return compileCProgram();
	}
}
