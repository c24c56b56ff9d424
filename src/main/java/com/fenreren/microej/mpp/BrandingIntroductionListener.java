package com.fenreren.microej.mpp;

import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Shows the product's introduction (the Welcome bound to the product branding) in each workbench
 * window that opens.
 */
public class BrandingIntroductionListener implements IWindowListener {

	@Override
	public void windowOpened(IWorkbenchWindow window) {
		// Not in standby: the introduction fills the window.
		window.getWorkbench().getIntroManager().showIntro(window, false);
	}

	@Override
	public void windowActivated(IWorkbenchWindow window) {
	}

	@Override
	public void windowDeactivated(IWorkbenchWindow window) {
	}

	@Override
	public void windowClosed(IWorkbenchWindow window) {
	}
}
