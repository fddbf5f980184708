/*
 * Holds the same command table as EPL2PosConstants, adding a leading graphic command and splitting
 * the customer-display clear into two array variants. Every value is a byte value kept in an int.
 * Values above 0x7f, such as 0xfa in DRAWER_KICK, turn negative when cast to byte but still carry
 * the same bits. Field names repeat those of the other interface, so a class implementing both
 * must qualify each shared name, since an unqualified one is ambiguous and will not compile.
 */
package co.obvanex.drivers;

public interface EscPosConstants {
	/**
	 * Written in decimal. Its first two values, 27 and 64, are the same bytes as
	 * INITIALISE_PRINTER (0x1b, 0x40), so sending it issues that sequence first.
	 */
	int[] PRINT_PRINTER_GRAPHIC = new int[] { 27,64,28,112,1,0 };
			
	int[] SET_PERIPHERAL_DEVICE = new int[] { 0x1b,0x3d };
	int PERIPERAL_DEVICE_PRINTER = 0x01;
	int PERIPERAL_DEVICE_CUSTOMER_DISPLAY = 0x02;
	
	int[] INITIALISE_PRINTER = new int[] { 0x1b,0x40 };
	int[] RESET_PRINTER_AFTER_ERROR = new int[] { 0x10,0x05,0x02 };

	// select line spacing
	int[] SET_LINE_SPACING = new int[] { 0x1b,0x33 };

	int[] SELECT_UNIDIRECTIONAL_PRINTING = new int[] { 0x1b,0x55,0x01 };
	int[] CANCEL_UNIDIRECTIONAL_PRINTING = 
			new int[] { 0x1b,0x55,0x00 };

	int[] SELECT_POSITION_LEFT = 
			new int[] { 0x1b,0x61,0x00 };
	int[] SELECT_POSITION_CENTRE = new int[] { 0x1b,0x61,0x01 };
	int[] SELECT_POSITION_RIGHT = new int[] { 0x1b,0x61,0x02 };

	int[] SELECT_DOUBLE_HEIGHT_DOUBLE_WIDTH_PRINTING = new int[] { 0x1b,0x21,
			0x30 };
	int[] CANCEL_DOUBLE_HEIGHT_DOUBLE_WIDTH_PRINTING = 
			new int[] { 0x1b,0x21,0x00 };

	int[] SELECT_DOUBLE_WIDTH_PRINTING = new int[] { 0x1b,0x21,0x20 };
	int[] CANCEL_DOUBLE_WIDTH_PRINTING = new int[] { 0x1b,0x21,0x00 };

	int[] SELECT_DOUBLE_HEIGHT_PRINTING = new int[] { 0x1b,0x21,0x10 };
	int[] CANCEL_DOUBLE_HEIGHT_PRINTING = 
			new int[] { 0x1b,0x21,0x00 };

	// removes above printing effects
	int[] SELECT_FONT_9x9 = new int[] { 0x1b,0x21,0x00 };
	int[] SELECT_FONT_7x9 = new int[] { 0x1b,0x21,0x01 };

	int[] FEED_MULTIPLE_LINES = new int[] { 0x1b,0x4a };
	int[] FEED_MULTIPLE_LINES1 = new int[] { 0x1b,0x64 };
	int[] FEED_AND_CUT = 
			new int[] { 0x1d,0x56,0x42,0x00 };
	int[] DRAWER_KICK = 
			new int[] { 0x1b,0x70,0x00,0x19,0xfa };
	int LINE_FEED = 0x0a;

	int[] REQUEST_DRAWER_KICK_STATUS = new int[] { 0x1d,0x72,0x02 };
	int[] REQUEST_PRINTER_STATUS = new int[] { 0x10,0x04,0x01 };
	int[] REQUEST_PRINTER_ERROR_STATUS = new int[] { 0x10,0x04,0x03 };

	int[] ENABLE_AUTO_STATUS_BACK = new int[] { 0x1d,0x61,0x02 };

	int[] CLEAR_BUFFER = new int[] { 0x10,0x14,0x08,0x01 };
	/**
	 * Equals FEED_MULTIPLE_LINES followed by the argument 0x23, that is 35.
	 */
	int[] PRINT_AND_PAPER_FEED = new int[] { 0x1b,0x4a,0x23 };

	int[] SELECT_SMOOTHING = new int[] { 0x1d,0x62,0x01 };
	int[] CANCEL_SMOOTHING = 
			new int[] { 0x1d,0x62,0x00 };
	int[] SELECT_UNDERLINE_OFF = 
			new int[] { 0x1b,0x2d,0x00 };
	int[] SELECT_UNDERLINE_ON_THIN = new int[] { 0x1b,0x2d,0x01 };
	int[] SELECT_UNDERLINE_ON_THICK = new int[] { 0x1b,0x2d,0x02 };

	// Set Barcode Values-------------------------------------------------------------------------------------------------------------------
	int[] SET_BAR_CODE_MODE_USER_DEFINED = 
			new int[] { 0x1b,0x57,0x00,0x02,0xe2,0x00,0x46,0x00,0x38,0x01 };
	int[] SET_BAR_CODE_HEIGHT = new int[] { 0x1d,0x68 };
	int[] SET_BAR_CODE_WIDTH = new int[] { 0x1d,0x77 };
	int[] SELECT_HRI_POSITION_CENTRE = new int[] { 0x1d,0x48,0x02 };
	int[] SELECT_HRI_FONT_SMALL = new int[] { 0x1d,0x66,0x01 };

	int[] PRINT_BAR_CODE_STRING_START = new int[] { 0x1d,0x6b,0x04 };
	int[] PRINT_BAR_CODE_STRING_END = new int[] { 0x00 };
	int[] PRINT_BAR_CODE = new int[] { 0x1b,0x0c };

	// Select print mode===========================
	int[] SELECT_PRINT_MODE_STANDARD = 
			new int[] { 0x1b, 0x53 };
	int[] SELECT_PRINT_MODE_PAGE = 
			new int[] { 0x1b, 0x4c };
	
	// customer display
	int[] CUSTOMER_DISPLAY_CLEAR_ELO = new int[] { 0x1f,0x0c,0x14,0x11 };
	/**
	 * This one-byte form holds the value that EPL2PosConstants keeps as the plain int
	 * CUSTOMER_DISPLAY_CLEAR. Code moving between the two interfaces must therefore switch from
	 * writing an int to writing an array.
	 */
	int[] CUSTOMER_DISPLAY_CLEAR_DIGIPOS = new int[] { 0x0c };
	int[] CUSTOMER_DISPLAY_BLINK = new int[] { 0x1f,0x45 };
}
