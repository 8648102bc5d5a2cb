package android.device;

/**
 * Stand-in for the hardware scanner's device SDK (a device that can't be had here): it only keeps
 * whether the scanner is open, so that ContactActivity's hardware-scanner code runs.
 */
public class ScanDevice {

	private boolean opened;

	public boolean isScanOpened() {
		return opened;
	}

	public boolean openScan() {
		opened = true;
		return true;
	}

	public boolean closeScan() {
		opened = false;
		return true;
	}

	public boolean stopScan() {
		return true;
	}

	public boolean setOutScanMode(int mode) {
		return true;
	}

	public boolean setScanLaserMode(int mode) {
		return true;
	}
}
