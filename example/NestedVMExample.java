package example;

import java.util.Arrays;
import java.util.HashMap;

import samples.nestedvm.NestedVMContext;

/**
 * Plays the host: configures a context on a project folder, which compiles it, runs the program
 * and prints the messages.
 * Start: java -cp target/classes example/NestedVMExample.java FOLDER COMPILER_URL [ARGS...]
 */
public class NestedVMExample {
	public static void main(String[] args) throws Exception {
		HashMap<String,String> properties = new HashMap<String,String>();
		properties.put("basedir", args[0]);
		properties.put("compiler", args[1]);
		// output and upload are optional and come only from -D system properties; an unset one
		// stays out of the map.
		for(String key : new String[]{"output", "upload"}){
			if(System.getProperty(key)!=null) properties.put(key, System.getProperty(key));
		}
		NestedVMContext context = new NestedVMContext();
		context.configure(properties);
		print(context);
		// Arguments from index 2 on go to the program, so exactly two arguments run it with none;
		// fewer than two fail above on args[0] or args[1].
		context.run(Arrays.copyOfRange(args, 2, args.length));
		while(context.isRunning()) Thread.sleep(100);
		// the prompt is added right after running ends
		Thread.sleep(100);
		print(context);
	}
	
	private static void print(NestedVMContext context){
		for(String[] msg : context.getMessages()) System.out.print("[" + msg[0] + "] " + msg[1] + (msg[1].endsWith("\n") ? "" : "\n"));
	}
}
