package com.torrovio.service.hardware;

/**
 * Byte values sent as ESC/POS QR code parameters; each group is used as its own parameter set.
 */
public class QRCodeConstants {
	// Error correction levels
	public static final int ERROR_CORRECTION_L = 0x30; // 7% recovery
	/**
	 * Error correction and model values share the range 0x30 to 0x33, so the parameter position
	 * decides the meaning.
	 */
	public static final int ERROR_CORRECTION_M = 0x31; // 15% recovery
	public static final int ERROR_CORRECTION_Q = 0x32; // 25% recovery
	public static final int ERROR_CORRECTION_H = 0x33; // 30% recovery

	// Model
	public static final int MODEL_1 = 0x31;
	public static final int MODEL_2 = 0x32;
	public static final int MICRO_QR = 0x33;

	// Module size (pixel size)
	public static final int MODULE_SIZE_SMALL = 4; // 4 dots
	public static final int MODULE_SIZE_MEDIUM = 6; // 6 dots
	public static final int MODULE_SIZE_LARGE = 8; // 8 dots
	public static final int MODULE_SIZE_EXTRA_LARGE = 10; // 10 dots
}
