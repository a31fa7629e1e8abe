package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.registrar.TrialPeriodRegistrar;

import java.awt.image.BufferedImage;

/**
 * The trial registrar of Frames: the trial is counted from the earliest start date stored for
 * "Frames3", and a code is valid only for this application and version.
 */
public class FRRegistrar extends TrialPeriodRegistrar {
	/**
	 * The one shared instance: main checks it, the About dialog shows its code, and the library
	 * panel reads its code.
	 */
	public static final FRRegistrar global = new FRRegistrar();

	/**
	 * TrialPeriodRegistrar's constructor already asks for the name and version, so both are
	 * constants; they are the ones Frames passes to setApplication and SessionManager.
	 */
	FRRegistrar() {
		super();
	}

	public BufferedImage getImage() {
		return Tech4Learning.getImage("frames/resources/regdialog.png");
	}

	public int getApplicationVersion() {
		return 3;
	}

	public String getApplicationName() {
		return "Frames";
	}

	public String getCompletionURL() {
		return "http://register.example/product.php?regcode=";
	}
}
