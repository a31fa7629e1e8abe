/*
 * Warms up class initialization at startup. main reads command-line flags, defaulting to the
 * runtime and class-path phases when none are given, sets a debug level on ClassInitializer, then
 * runs each requested phase and prints its elapsed milliseconds. Before main runs, a static block
 * installs an event queue that drops invocation events whose runnable class name contains the
 * ErrorManager package path, so those events are never dispatched during initialization. After the
 * phases finish, the process sleeps until 15 seconds have passed since class load and then exits
 * with status 0.
 */
package com.t4l.quickstart;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.InvocationEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs class initialization for the runtime, the class path and given jars,
 * then waits until at least 15 seconds have passed since startup and exits.
 */

public class QuickStart {

	/**
	 * Set when the class is initialized, so the total printed by main and the 15-second pad are
	 * both measured from class load rather than from the start of main.
	 */
	static final long startTime = System.currentTimeMillis();

	public static void main(String []args){

		List arguments = parseArguments(args);
		setDebugLevel(arguments);
		doClassInitialization(arguments);

		System.out.println("QuickStart: total: "+(System.currentTimeMillis()-startTime));

		padExecutionTime();

		System.exit(0);
	}

	private static List parseArguments(String []args){


		// With no arguments only the runtime and class-path phases run; "-jar" and "-debug" take
		// effect only when passed explicitly.
		if(args.length==0)
			args = new String[]{"-runtime", "-classpath"};

		List arguments = new ArrayList();
		// Copied into a List so that contains and indexOf can be used to look up flags.
		arguments.addAll( Arrays.asList( args ) );

		return arguments;

	}

	private static void doClassInitialization(List arguments){


		if(arguments.contains("-runtime")){
			long time = System.currentTimeMillis();
			System.out.println("Quickstart: initialize runtime: start");
			// Each phase catches its own exception, so a failure in one phase still prints its
			// timing line and lets the later phases run.
			try {
				ClassInitializer.initializeRuntime();
			} catch (Exception e) {
				System.out.println(e);
			}	  
			System.out.println("Quickstart: initialize runtime: "+(System.currentTimeMillis()-time));
		}
		if(arguments.contains("-classpath")){
			long time = System.currentTimeMillis();
			System.out.println("Quickstart: initialize classpath: start");
			try {
				ClassInitializer.initializeClassPath();
			} catch (Exception e) {
				System.out.println(e);
			}	  
			System.out.println("Quickstart: initialize classpath: "+(System.currentTimeMillis()-time));
		}

		if(arguments.contains("-jar")){
			long time = System.currentTimeMillis();
			System.out.println("Quickstart: initialize jars: start");			
			try {
				initializeJars(arguments);
			} catch (Exception e) {
				System.out.println(e);
			}	  
			System.out.println("Quickstart: initialize jars: "+(System.currentTimeMillis()-time));
		}

	}


	private static void setDebugLevel(List arguments){
		if(arguments.contains("-debug")){
			// The level is the argument right after "-debug", so "-debug 3" gives 3. If that
			// argument is missing or not a number, the exception is printed and the level stays 1.
			int i = arguments.indexOf("-debug");
			long debugLevel = 1;
			try {
				String level = (String)arguments.get(i+1);
				debugLevel = Long.parseLong(level);
			} catch (Exception e) {
				System.out.println(e);
			}

			ClassInitializer.debugging = debugLevel;
		}

	}

	private static void initializeJars(List arguments){

		// Every argument ending in ".jar" is initialized wherever it appears; "-jar" only switches
		// the phase on. For example, "-jar a.jar b.jar" initializes both jars in order.
		for (int i = 0; i < arguments.size(); i++) {
			String arg = (String)arguments.get(i);
			if(arg.endsWith(".jar")){
				try {
					System.out.println("initialize:"+arg);					
					ClassInitializer.initializeJar(arg);
				} catch (Exception e) {
					System.out.println(e);
				}
			}
		}

	}

	private static void padExecutionTime(){
		/*
		 * wait until 15 seconds have passed since startup
		 */
		long elapsed = System.currentTimeMillis()-startTime;
		if(elapsed < 15000){
			try {
				// If 4000 ms have elapsed, this sleeps 11000 ms. An interrupt ends the wait early
				// and is ignored.
				Thread.sleep(15000l - elapsed);
			} catch (InterruptedException e) {
			}
		}
	}

	private static EventQueue errorEatingEventQueue;

	static {
		// Runs when the class is loaded, so the queue is in place before any initialization work
		// posts events.
		System.setProperty("t4l.headless", "true");
		errorEatingEventQueue = new ErrorEatingEventQueue();
		// After push, events posted to the system queue are dispatched through this subclass.
		Toolkit.getDefaultToolkit().getSystemEventQueue().push(errorEatingEventQueue);
	}

	private static class ErrorEatingEventQueue extends EventQueue {

		protected void dispatchEvent(AWTEvent event) {
			if (event instanceof InvocationEvent) {
				try {
					// Reads the private "runnable" field by reflection. If the field can't be
					// read, the exception is printed and the event is dispatched normally.
					Field runnableField = InvocationEvent.class.getDeclaredField("runnable");
					runnableField.setAccessible(true);
					Object runnable = runnableField.get(event);
					if (runnable instanceof Runnable) {
						// The match is a substring test on the class name, so any runnable whose
						// class name contains that path is dropped instead of run.
						if(runnable.getClass().getName().indexOf("com.t4l.error.ErrorManager") != -1){
							System.out.println("eating error event: "+runnable);
							return;
						}
					}
				} catch (Exception e) {
					System.out.println(e);
				}
			}
			super.dispatchEvent(event);
		}
	}

}
