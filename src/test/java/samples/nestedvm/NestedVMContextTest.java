/*
 * Tests NestedVMContext end to end against a local HTTP server from stubs.CompileServer. The
 * server starts once per class, and its /compile and /upload addresses serve as the context's
 * compiler and upload targets. Each test writes a small C project into a temporary folder through
 * configure, which builds and configures a context. The configureCompiles test shows that
 * configuring alone compiles the project. Tests that run the program poll isRunning and then wait
 * a little longer before reading messages.
 */
package samples.nestedvm;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stubs.CompileServer;

public class NestedVMContextTest {
	private static HttpServer server;
	private static File uploads;
	private static String url;
	/**
	 * The rule gives each test a fresh root folder and deletes it afterwards, so dir changes from
	 * test to test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private File dir;
	/**
	 * JUnit makes a new instance for each test, so this list starts empty in every test.
	 */
	private ArrayList<String[]> messages = new ArrayList<String[]>();
	
	@BeforeClass
	public static void startServer() throws IOException {
		uploads = Files.createTempDirectory("uploads").toFile();
		// Port 0 lets the system choose a free port, and url is then built from the port actually
		// bound.
		server = CompileServer.start(0, uploads);
		url = "http://localhost:" + server.getAddress().getPort() + "/";
	}
	
	@AfterClass
	public static void stopServer(){
		server.stop(0);
	}
	
	// a project whose program greets each argument, configured with the given key, value pairs
	private NestedVMContext configure(String... properties) throws IOException {
		dir = tmp.getRoot();
		write("sub/main.c", "#include \"greet.h\"\nint main(int argc, char **argv){ int i; for(i = 1; i < argc; i++) greet(argv[i]); return 0; }\n");
		write("sub/greet.h", "void greet(const char *name);\n");
		// The leading dot makes TrivialContext.addPath file this as hidden, since "/.greet.c"
		// contains "/.". Yet the greetings the run tests expect come from this file, so hidden
		// files must still reach the compiler.
		write(".greet.c", "#include <stdio.h>\nvoid greet(const char *name){ printf(\"hello %s\\n\", name); }\n");
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("basedir", dir.getPath());
		map.put("compiler", url + "compile");
		// Arguments are read as key, value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException on the last key. For example, ("output", "out.txt",
		// "upload", u) adds two entries.
		for(int i = 0; i < properties.length; i += 2) map.put(properties[i], properties[i + 1]);
		NestedVMContext context = new NestedVMContext();
		context.configure(map);
		return context;
	}
	
	private void write(String path, String text) throws IOException {
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}
	
	// the text of all messages of the type taken so far
	private String text(NestedVMContext context, String type){
		// getMessages hands each message over only once, so every call appends to the field. A
		// later call for another type still sees the messages taken earlier.
		messages.addAll(context.getMessages());
		StringBuilder b = new StringBuilder();
		for(String[] msg : messages) if(msg[0].equals(type)) b.append(msg[1]);
		return b.toString();
	}
	
	private static void waitFor(NestedVMContext context) throws InterruptedException {
		while(context.isRunning()) Thread.sleep(50);
		// the prompt is added right after running ends
		Thread.sleep(100);
	}
	
	@Test
	public void configureCompiles() throws IOException {
		NestedVMContext context = configure();
		assertTrue(new File(dir, "Main.class").exists());
		assertTrue(text(context, "STDOUT").contains("Compilation Finished!"));
	}
	
	@Test
	public void runEchoesCommandOutputAndPrompt() throws Exception {
		NestedVMContext context = configure();
		context.run(new String[]{"a", "b"});
		waitFor(context);
		// The expected classpath is the project folder followed by one path separator and nothing
		// more, then the class Main and the run's arguments.
		assertTrue(text(context, "ECHO").contains("java -classpath " + dir + File.pathSeparator + " Main a b"));
		assertTrue(text(context, "STDOUT").contains("hello a\nhello b\n"));
		// The prompt arrives escaped with &gt; and is expected as the very last message, which is
		// why waitFor sleeps after running ends.
		assertTrue(messages.get(messages.size() - 1)[1].contains("WappenNestedVM&gt;"));
	}
	
	@Test
	public void runWritesAndUploadsOutput() throws Exception {
		NestedVMContext context = configure("output", "out.txt", "upload", url + "upload");
		context.run(new String[]{"a"});
		waitFor(context);
		byte[] out = Files.readAllBytes(new File(dir, "out.txt").toPath());
		assertEquals("hello a\n", new String(out));
		assertTrue(text(context, "STDOUT").contains("view(\"out.txt\")"));
		// The upload handler stores each part under its file name in uploads, so byte equality
		// shows the whole output file was posted.
		assertArrayEquals(out, Files.readAllBytes(new File(uploads, "out.txt").toPath()));
	}
	
	@Test
	public void saveCompilesOnlyCFiles() throws Exception {
		NestedVMContext context = configure();
		File main = new File(dir, "Main.class");
		long time = main.lastModified();
		// a user's save comes later than the compile, past the file times' granularity
		Thread.sleep(1000);
		// A file that is not C source is only saved: save returns null and Main.class keeps its
		// time.
		assertNull(context.save("notes.txt", "text"));
		assertEquals(time, main.lastModified());
		// A C file with a syntax error makes save return the compiler's text. That text is also
		// reported as an ERROR message, and Main.class is expected to be gone afterwards.
		String err = context.save("sub/bad.c", "int broken( {\n");
		assertTrue(err, err.contains("error"));
		assertTrue(text(context, "ERROR").contains(err));
		assertFalse(main.exists());
	}
	
	@Test
	public void execRunsTheProgram() throws Exception {
		Process process = configure().exec(new String[]{"x"});
		// readAllBytes reads standard output to its end, so it returns only once the program has
		// closed its output.
		assertEquals("hello x\n", new String(process.getInputStream().readAllBytes()));
	}
}
