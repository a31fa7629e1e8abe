/*
 * Speaks the text of the Swing component the mouse rests on. eventDispatched stores the latest
 * mouse event and its time, and a background thread polls every 500 ms. Once no new event has come
 * for more than eventTimer ms, the thread resolves the component under the pointer and gathers
 * text from a chain of fallbacks. It hands that text to TTS when it differs from what was last
 * spoken, and it runs only after setRunning(true).
 */
package com.t4l.audio.tts;

import com.t4l.debug.Debugger;
import com.t4l.html.HTMLUtils;
import com.t4l.i18n.LocalizedString;
import com.t4l.util.Nameable;
import com.t4l.window.WindowManager;

import java.awt.AWTEvent;
import java.awt.Point;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleSelection;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.text.JTextComponent;

public class TalkingInterface implements AWTEventListener {
	private static TalkingInterface runtimeInterface;
	
	/**
	 * returns the "central" tts instance that will be used for global 
	 * events
	 * 
	 * @return the single tts instance in the runtime env
	 */
	public final static TalkingInterface getDefaultInterface(){
		if(runtimeInterface==null){
			runtimeInterface = new TalkingInterface();
		}
		return runtimeInterface;
	}
	
	/**
	 * Quiet period in milliseconds: the pointer must rest at least this long before its component
	 * is read.
	 */
	long eventTimer=500;
	long lastEvent=-1;
	volatile MouseEvent currentEvent;
	Object lastTextSource=null;;
	String lastText="";
	volatile boolean run=true;
	TalkingInterface(){}
	
	Runnable talkingRunnable = new Runnable() {	
		boolean output=false;	
		public void run() {
			// The loop ends when run is cleared or when setRunning has replaced or dropped this
			// thread, so a stale thread stops speaking.
			while(run && Thread.currentThread()==talkingThread){
				long current=System.currentTimeMillis();
				MouseEvent ev=currentEvent;
				// Example: an event at 1000 ms seen at 1300 ms gives a gap of 300, not above 500,
				// so the thread waits; at 1800 ms the gap is 800 and the event is read.
				if(ev!=null && current-lastEvent>eventTimer){
					Object src =ev.getSource();
					Point p=ev.getPoint();
					String text=null;
					if (src instanceof JDialog) {
						src=((JDialog) src).getContentPane();
					}
					if (src instanceof JComponent) {
						// Descends to the deepest child at the event point; if none is found, the
						// source itself is kept.
						Object found = ((JComponent) src).findComponentAt(p);
						if (found != null) {
							src = found;
						}
					}
					if(src instanceof JComponent){					
						JComponent jc=((JComponent)src);
						if(output){
							Class clazz=src.getClass();
							String indent="";
							while(clazz!=Object.class){
								System.out.println(indent+clazz.getName());
								clazz=clazz.getSuperclass();
								indent=indent+"\t";
							}
						}
						if(src instanceof JList){
							Object v=((JList)src).getSelectedValue();
							if(v instanceof String){
								text=(String) v;
							} else if (v instanceof JLabel){
								text=((JLabel)v).getText();
							} else if (v instanceof Nameable){
								text=((Nameable)v).getName();
							} else if (v instanceof LocalizedString){
								text=((LocalizedString)v).getLocalizedText();
							} else if(output&&v!=null){
								System.out.println("	"+v.getClass().getName());
							}
							if(output){
								System.out.println("	list: \""+text+"\"");
							}
						}
						
						// check for tooltip text for the text, reading at least could 
						// be better than missing.
						if(text==null&&jc.getToolTipText()!=null&&!jc.getToolTipText().equals("")){
							text=jc.getToolTipText();
							if(output){
								System.out.println("	tooltip: \""+text+"\"");
							}
						// check for a name description, i doubt if users will set this, 
						// but its possible.
						} else if(text==null){
							text=jc.getName();
							if(output){
								System.out.println("	name: \""+text+"\"");
							}
							if(text!=null){
								// a name with periods but no whitespace looks like an identifier, not readable text
								boolean foundWhiteSpace=false, foundPeriod=false;								
								for(int i=0;i<text.length();i++){
									char ch=text.charAt(i);
									if(Character.isWhitespace(ch)){
										foundWhiteSpace=true;
									} else if(ch=='.'){
										foundPeriod=true;
									}
								}
								// Example: "main.okButton" has a period and no space, so it is
								// dropped; "Save as." contains a space and is kept.
								if(foundPeriod&&!foundWhiteSpace){
									text=null;
								}															
							}
						} 
						AccessibleContext ac = jc.getAccessibleContext();
						if (text==null && ac != null) {
							AccessibleSelection as = ac.getAccessibleSelection();
							if (as != null) {
								int count = as.getAccessibleSelectionCount();
								// Takes the accessible name of the first selected child that has
								// one, before falling back to the component's own accessible name.
								for (int i = 0; i < count; i++) {
									if (as.getAccessibleSelection(i) != null) {
										AccessibleContext sc = as.getAccessibleSelection(i).getAccessibleContext();
										if (sc != null) {
											text = sc.getAccessibleName();
											if (text != null) {
												break;
											}
										}
									}
								}
							}
							if(text==null){
								text=ac.getAccessibleName();
							}
							if(output){
								System.out.println("	accessible: \""+text+"\"");
							}
						} 
						if(text==null&&ac!=null){
							text=ac.getAccessibleDescription();
							if(output){
								System.out.println("	accessible description: \""+text+"\"");
							}
						}
					}
					// A text component's full contents replace any text found above, even when
					// they are empty.
					if(src instanceof JTextComponent){
						JTextComponent te=((JTextComponent)src);
						text=te.getText();
						if(output){
							System.out.println("	textcomponent: \""+text+"\"");
						}
					}
					// Missing or empty text on a combo box arrow button is replaced by the
					// selected item of its combo, reached through a reflective getComboBox call.
					// Any failure there is ignored and leaves text unchanged.
					if ((text==null||text.length()==0)&&src.getClass().getName().indexOf("ComboBoxButton")!=-1) {
						try {
							Method m = src.getClass().getDeclaredMethod("getComboBox");
							Object comp = m.invoke(src);
							if (comp instanceof JComboBox) {
								Object item =((JComboBox)comp).getSelectedItem();
								if (item instanceof JLabel) {
									text=((JLabel)item).getText();
								}  else if (item instanceof String) {
									text=(String)item;
								}
							}
						} catch (Throwable ex) {
						}
						if(output){
							System.out.println("	comboboxbutton: \""+text+"\"");
						}
					}
					if(text==null&&Debugger.isDebugging()){
						System.err.println("Couldn't read anything for "+src);
					}
					// The same source with the same text as last spoken, ignoring case, is not
					// spoken again.
					if(text!=null&&(lastTextSource==null||lastTextSource!=src||!lastText.equalsIgnoreCase(text))){								
						lastTextSource=src;
						lastText=text;
						
						if(text.indexOf("<html>")!=-1){
							text=HTMLUtils.HTMLtoText(text);
						}
						
						// Current speech always stops for new text, but new speech starts only
						// when WindowManager reports the foremost window focused.
						TTS.stop();
						if(WindowManager.isForemostFocused()){
							TTS.setText(text);
							TTS.start();
						}
					}
					synchronized(TalkingInterface.this){
						// Clears the event only if no newer one arrived during processing;
						// eventDispatched writes under the same lock, so a fresh event is kept for
						// the next pass.
						if(currentEvent==ev){
							currentEvent=null;
						}
					}
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {					
					e.printStackTrace();
				}
			}
		}
	};

	volatile Thread talkingThread;

	private void startThread() {
		// A finished Thread cannot be started again, so setRunning(false) drops it and the next
		// start builds a new one. The old thread exits at its next loop check.
		if(talkingThread==null){
			talkingThread = new Thread(talkingRunnable,"Talking Interface");
		}
		if(talkingThread.isAlive()){
			return;			
		}
		talkingThread.start();
	}
	
	public void setRunning(boolean b){
		this.run=b;
		if(run){
			startThread();
		} else {
			talkingThread=null;
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.AWTEventListener#eventDispatched(java.awt.AWTEvent)
	 */
	public void eventDispatched(AWTEvent event) {
		// The event is cast to MouseEvent, so this listener must be registered only for mouse
		// events; any other type throws ClassCastException.
		lastEvent=System.currentTimeMillis();
		synchronized(this){
			currentEvent=(MouseEvent)event;
		}
	}
}
