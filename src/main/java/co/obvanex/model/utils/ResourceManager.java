/*
 * Holds the file paths of the program's images as static strings, grouped by where they appear:
 * toolbar and till buttons, status tabs, tree nodes, menus, keypad keys and printed images. The
 * class has no methods and loads nothing; code elsewhere reads these fields and passes the strings
 * on. Most paths start with "images/", while the keypad and numpad values are bare file names with
 * no folder. Four fields are not final (layout, BUTTON_ROUND_SILVER, KEY_IMAGES_FOLDER,
 * NUMBER_KEY_FOREGROUND), so they act as process-wide settings that any class can reassign at run
 * time.
 */
package co.obvanex.model.utils;

import java.awt.Color;

/**
 * All members are static and there are no instance fields, so an instance would hold nothing;
 * every field is read through the class name.
 */
public class ResourceManager {
    
    /**
     * Final static String fields set from literals are compile-time constants, so Java copies
     * their values into the classes that use them; after changing any such path, recompile those
     * classes too or they keep the old value.
     */
    public static final String APPLICATION_ICON = "images/gc.png";
    /**
     * Not final and starts at 0; there is one copy per loaded class, so any class that changes it
     * changes the value every other reader sees.
     */
    public static int layout = 0;

    
    /**
     * Unlike its three siblings, this field is neither final nor under "images/": its value is a
     * bare file name that may be replaced at run time, and because it is not a constant it is read
     * on each access rather than copied into callers.
     */
    public static String  BUTTON_ROUND_SILVER = "button_round_silver_textured.png";
    public static final String BUTTON_ROUND_CLEAR = "images/button_round_clear_textured.gif";
    public static final String BUTTON_ROUND_YELLOW = "images/button_round_yellow_textured.gif";
    public static final String BUTTON_ROUND_TURQUOISE = "images/button_round_turquoise_textured.gif";
    
    public static final String BUTTON_RUN_QUERY = "images/button_run_query.gif";
    public static final String BUTTON_SAVE = "images/button_save.gif";
    public static final String BUTTON_DELETE = "images/button_delete.gif";
    public static final String BUTTON_NEW = "images/button_new.gif";
    public static final String BUTTON_REPORT = "images/adobe.gif";
    public static final String BUTTON_WEB_SHOP = "images/web_shop.png";
    public static final String BUTTON_AMAZON = "images/amazon_icon.png";
    public static final String BUTTON_EBAY = "images/ebay.gif";
    public static final String BUTTON_EBAY_SHOP = "images/ebay_shop.png";
    public static final String BUTTON_EBAY_AUCTION = "images/ebay_auction.png";
    public static final String BUTTON_MAGENTO = "images/magento.png";
    public static final String BUTTON_STOCK = "images/button_stock.gif";
    public static final String BUTTON_WEB_BROCHURE = "images/button_web_brochure.gif";
    public static final String BUTTON_INTERNET_UPLOAD = "images/button_upload.gif";
    public static final String BUTTON_DISCOUNT_SCHEMES = "images/button_discount_schemes.gif";
    public static final String BUTTON_FLIGHT_DECK = "images/button_flightdeck.gif";
    public static final String BUTTON_READINGS = "images/button_readings.gif";
    public static final String BUTTON_SYSTEM_OPTIONS = "images/button_system_options.gif";
    public static final String BUTTON_VENDOR = "images/button_vendor.gif";
    public static final String BUTTON_STAFF = "images/button_staff.gif";
    public static final String BUTTON_CUSTOMER = "images/button_customer.gif";
    public static final String BUTTON_OPTIONS = "images/button_article_options.gif";
    public static final String BUTTON_LISTS = "images/button_group.gif";
    public static final String BUTTON_EXIT = "images/button_exit.gif";
    public static final String BUTTON_ROTATE = "images/button_rotate.gif";
    public static final String BUTTON_ROTATE_ANTI = "images/button_rotate_anti.gif";
    public static final String BUTTON_CLIPBOARD = "images/button_clipboard.gif";
    /**
     * Two files for one button, a plain one and a lit one; which of them is shown is decided
     * outside this class.
     */
    public static final String BUTTON_ONE_CLICK = "images/oneclickbutton.gif";
    public static final String BUTTON_ONE_CLICK_LIT = "images/oneclickbuttonlit.gif";
    public static final String BUTTON_TAG = "images/button_tag.gif";
    public static final String BUTTON_BLACK_BOX = "images/black-box-icon-small.png";
    public static final String BUTTON_PRICE_CHANGER = "images/button_price_changer.png";
    public static final String BUTTON_HEALTHCHECK = "images/healthcheck.gif";
    public static final String BUTTON_HEALTHCHECK_HIGHLIGHT = "images/healthcheck_colour.gif";

    public static final String BUTTON_TILL_VOID_PAYMENT = "images/button_till_void_payment.gif";
    public static final String BUTTON_TILL_VOID = "images/button_till_void.gif";
    public static final String BUTTON_TILL_COMMIT_ORDER = "images/button_till_commitorder.gif";
    public static final String BUTTON_TILL_PICKED = "images/button_till_picked.gif";
    public static final String BUTTON_TILL_PACKED = "images/button_till_packed.gif";
    public static final String BUTTON_TILL_DESPATCHED = "images/button_till_despatched.gif";
    public static final String BUTTON_TILL_RETURNED = "images/button_till_returned.gif";
    public static final String BUTTON_MUL_PAUSED = "images/offline_transparentXXX.png";
    public static final String BUTTON_MUL_PLAYING = "images/on_transparent_smallXXX.png";
    
    /**
     * Each status tab has an _ON and an _OFF file under "images/fc/", so adding a status means
     * adding both files and both fields; the despatched tab files use "despatch" while the
     * matching till button files below use "despatched".
     */
    public static final String TAB_ALLOCATED_ON = "images/fc/tab_allocated_on.png";
    public static final String TAB_ALLOCATED_OFF = "images/fc/tab_allocated_off.png";
    public static final String TAB_PICKED_ON = "images/fc/tab_picked_on.png";
    public static final String TAB_PICKED_OFF = "images/fc/tab_picked_off.png";
    public static final String TAB_PACKED_ON = "images/fc/tab_packed_on.png";
    public static final String TAB_PACKED_OFF = "images/fc/tab_packed_off.png";
    public static final String TAB_DESPATCHED_ON = "images/fc/tab_despatch_on.png";
    public static final String TAB_DESPATCHED_OFF = "images/fc/tab_despatch_off.png";
    public static final String TAB_VOID_ON = "images/fc/tab_void_on.png";
    public static final String TAB_VOID_OFF = "images/fc/tab_void_off.png";

    /**
     * Same ON/OFF pairing as the tabs, for the till buttons; the commit-order pair points at the
     * "allocated" files, matching the allocated tab rather than its own field name.
     */
    public static final String BUTTON_TILL_VOID_ON = "images/fc/void_on.png";
    public static final String BUTTON_TILL_VOID_OFF = "images/fc/void_off.png";
    public static final String BUTTON_TILL_COMMIT_ORDER_ON = "images/fc/allocated_on.png";
    public static final String BUTTON_TILL_COMMIT_ORDER_OFF = "images/fc/allocated_off.png";
    public static final String BUTTON_TILL_PICKED_ON = "images/fc/picked_on.png";
    public static final String BUTTON_TILL_PICKED_OFF = "images/fc/picked_off.png";
    public static final String BUTTON_TILL_PACKED_ON = "images/fc/packed_on.png";
    public static final String BUTTON_TILL_PACKED_OFF = "images/fc/packed_off.png";
    public static final String BUTTON_TILL_DESPATCHED_ON = "images/fc/despatched_on.png";
    public static final String BUTTON_TILL_DESPATCHED_OFF = "images/fc/despatched_off.png";
    public static final String BUTTON_TILL_RETURNED_ON = "images/fc/returned_on.png";
    public static final String BUTTON_TILL_RETURNED_OFF = "images/fc/returned_off.png";
    /**
     * One file serves both states here, so the print button image is the same on and off; suggest
     * and pack-size likewise have only an "on" file.
     */
    public static final String BUTTON_TILL_PRINT_ON_AND_OFF = "images/fc/print_on.png";
    public static final String BUTTON_TILL_SUGGEST = "images/fc/suggest_on.png";
    public static final String BUTTON_TILL_CHECK_PACKSIZE = "images/fc/pack_size_on.png";
    public static final String BUTTON_TILL_GOODSIN_ON = "images/fc/goods_in_on.png";
    public static final String BUTTON_TILL_GOODSIN_OFF = "images/fc/goods_in_off.png";
    /**
     * The partial goods-in and goods-out images are GIFs under "images/" rather than PNGs under
     * "images/fc/", so they differ in both format and folder from the ON/OFF pair beside them.
     */
    public static final String BUTTON_TILL_GOODSIN_PARTIAL = "images/button_till_goodsin_light_part.gif";
    public static final String BUTTON_TILL_GOODSOUT_ON = "images/fc/goods_out_on.png";
    public static final String BUTTON_TILL_GOODSOUT_OFF = "images/fc/goods_out_off.png";
    public static final String BUTTON_TILL_GOODSOUT_PARTIAL = "images/button_till_goodsout_light_part.gif";
    public static final String BUTTON_TILL_PASSOWNER_ON = "images/fc/pass_owner_on.png";
    public static final String BUTTON_TILL_PASSOWNER_OFF = "images/fc/pass_owner_off.png";

    public static final String BUTTON_TILL_STAFF = "images/staff.gif";
    public static final String BUTTON_TILL_CUSTOMER = "images/customer.gif";
    public static final String BUTTON_TILL_PART_PAID = "images/button_till_partpaid.gif";
    public static final String BUTTON_TILL_REQUIRES_PICKING = "images/button_till_requirespick.gif";
    public static final String BUTTON_TILL_CORRECTION = "images/button_till_correction.gif";
    public static final String BUTTON_TILL_SHOW_ON_WEB = "images/button_till_showonweb.gif";



    
    public static final String BUTTON_COMBO_DOWN = "images/downarrow.gif";
    
    /**
     * TREE_IMAGE_CUT holds the same path as MENU_CUT, and the options and images entries share
     * their paths with MENU_OPTIONS and MENU_IMAGES.
     */
    public static final String TREE_IMAGE_ARTICLE = "images/article.gif";
    public static final String TREE_IMAGE_ARTICLE_SET = "images/articleset.gif";
    public static final String TREE_IMAGE_ARCHIVE_GROUP = "images/archivegroup.gif";
    public static final String TREE_IMAGE_ARTICLE_OPTIONS = "images/options.gif";
    public static final String TREE_IMAGE_ARTICLE_IMAGE = "images/images.gif";
    public static final String TREE_IMAGE_ARTICLE_IMAGE_SET = "images/imageset.gif";
    public static final String TREE_IMAGE_CUT = "images/cut.gif";
    public static final String TREE_IMAGE_TAG = "images/tag.gif";
    public static final String TREE_IMAGE_TAGS_CALC_GROUPS = "images/tags_auto_calc_groups.png";
    public static final String TREE_IMAGE_TAGS_CHECKED_ONLY = "images/tags_checked_only.png";
    public static final String TREE_IMAGE_TAGS_EDIT = "images/tags_edit.png";
    public static final String TREE_IMAGE_TAGS_EXPAND = "images/tags_expand.png";
    public static final String TREE_IMAGE_TAGS_IMMEDIATE_FILTER = "images/tags_immediate_filter.png";

    public static final String EXPAND_WINDOW_LEFT = "images/expand_left.png";
    public static final String EXPAND_WINDOW_RIGHT = "images/expand_right.png";
    
    public static final String WINDOW_HEADER_DESIGN = "images/whd.gif";
    /**
     * MENU_OPEN, MENU_PRINT_LABELS and MENU_PRINT_CARDS all hold this same path, so those three
     * menu entries show the same image as MENU_BLANK.
     */
    public static final String MENU_BLANK = "images/menublank.gif";    
    public static final String MENU_UNDO = "images/undo.gif";
    public static final String MENU_CUT = "images/cut.gif";
    public static final String MENU_COPY = "images/copy.gif";
    public static final String MENU_PASTE = "images/paste.gif";
    public static final String MENU_DELETE = "images/delete.gif";
    /**
     * MENU_NEW, MENU_RETRIEVE and MENU_SAVE equal BUTTON_NEW, BUTTON_RUN_QUERY and BUTTON_SAVE,
     * and MENU_PRINT_REPORT, MENU_EBAY_SEND and MENU_PRICE_CHANGER repeat BUTTON_REPORT,
     * BUTTON_EBAY and BUTTON_PRICE_CHANGER; each is a separate literal, so renaming a file means
     * updating both fields by hand.
     */
    public static final String MENU_NEW = "images/button_new.gif"; 
    public static final String MENU_OPEN = "images/menublank.gif";
    public static final String MENU_RETRIEVE = "images/button_run_query.gif";
    public static final String MENU_SAVE = "images/button_save.gif";
    public static final String MENU_BACKUP = "images/backup.gif";
    public static final String MENU_IMPORT = "images/runscript.gif";
    public static final String MENU_PRINT = "images/printer.gif";
    public static final String MENU_PRINT_REPORT = "images/adobe.gif";
    public static final String MENU_PRINT_LABELS = "images/menublank.gif";
    public static final String MENU_PRINT_CARDS = "images/menublank.gif";
    public static final String MENU_STOCKTAKEDEVICE_SEND = "images/stocktakingdevice.png";
    public static final String MENU_EBAY_SEND = "images/ebay.gif";
    public static final String MENU_OPTIONS = "images/options.gif";
    public static final String MENU_IMAGES = "images/images.gif";
    public static final String MENU_PRICE_CHANGER = "images/button_price_changer.png";
    
    
    public static final String TILL_DELETE = "images/cross.gif";
    
    //keyboard buttons!
    public static String  KEY_IMAGES_FOLDER = "/"; 
    /**
     * KEY_IMAGES_FOLDER starts as "/" and, like this colour, is not final, so both are run-time
     * settings for the keypad; java.awt.Color is immutable, so assigning a new Color to the field
     * is the only way to change the foreground colour held here.
     */
    public static Color  NUMBER_KEY_FOREGROUND = Color.WHITE; 
    
    /**
     * These keypad and numpad values are bare file names that start with neither KEY_IMAGES_FOLDER
     * nor "images/", so the folder they are opened from is supplied wherever they are opened.
     */
    public static final String IMAGES_KEYBUTTON_CARD_PNG = "keybuttonCard.png";

    public static final String IMAGES_KEYBUTTON_CASH_PNG = "keybuttonCash.png";

    public static final String IMAGES_KEYBUTTON_CHEQUE_PNG = "keybuttonCheque.png";

    public static final String IMAGES_KEYBUTTON_PAYPAL_PNG = "keybuttonPaypal.png";

    public static final String IMAGES_KEYBUTTON_CLEAR_PNG = "keybuttonClear.png";

    public static final String IMAGES_KEYBUTTON_CLEAR_VOID_PNG = "keybuttonClearVoid.png";

    public static final String IMAGES_KEYBUTTON_DISCOUNT_PNG = "keybuttonDiscount.png";

    public static final String IMAGES_KEYBUTTON_NO_SALE_PNG = "keybuttonNoSale.png";

    public static final String IMAGES_KEYBUTTON_ON_ACCOUNT_PNG = "keybuttonOnAccount.png";

    public static final String IMAGES_KEYBUTTON_OPTION_PNG = "keybuttonOption.png";

    public static final String IMAGES_KEYBUTTON_PEND_PNG = "keybuttonPend.png";

    public static final String IMAGES_KEYBUTTON_REPEAT_PNG = "keybuttonRepeat.png";

    public static final String IMAGES_KEYBUTTON_RETURN_PNG = "keybuttonReturn.png";

    public static final String IMAGES_KEYBUTTON_SHORTCUT_PNG = "keybuttonShortcut.png";

    public static final String IMAGES_KEYBUTTON_SUB_PNG = "keybuttonSub.png";

    public static final String IMAGES_KEYBUTTON_SUB_ENT_PNG = "keybuttonSubEnt.png";

    public static final String IMAGES_KEYBUTTON_VOID_PNG = "keybuttonVoid.png";

    public static final String IMAGES_KEYBUTTON_VOUCHER_PNG = "keybuttonVoucher.png";
    
    /**
     * The four arrow fields end in _GIF but hold ".png" names; the value, not the field name, is
     * what a caller receives.
     */
    public static final String IMAGES_ARROWDOWN_GIF = "arrowdown.png";

    public static final String IMAGES_ARROWRIGHT_GIF = "arrowright.png";
    
    public static final String IMAGES_ARROWLEFT_GIF = "arrowleft.png";
    
    public static final String IMAGES_ARROWUP_GIF = "arrowup.png";
    
    public static final String IMAGES_NUMPADBUTTON00_PNG = "numpadbutton00.png";
    
    public static final String IMAGES_NUMPADBUTTON_HOTKEY_PNG = "numpadbuttonHotkey.png";
    
    public static final String IMAGES_NUMPADBUTTON_ALU_PNG = "numpadbuttonALU.png";
    
    public static final String IMAGES_NUMPADBUTTON_SLUORD_PNG = "numpadbuttonSLU.png";
    
    public static final String IMAGES_NUMPADBUTTON_CLU_PNG = "numpadbuttonCLU.png";
    
    public static final String IMAGES_NUMPADBUTTON_PNG = "numpadbutton.png";
    
    public static final String IMAGES_PREVIEW_PNG = "images/preview.png";

    /**
     * The print images are BMP files under "images/print/", unlike the PNG and GIF files used
     * everywhere else.
     */
    public static final String IMAGES_PRINT_GIFT_VOUCHER = "images/print/gift-voucher.bmp";

    public static final String IMAGES_PRINT_COMP_LOGO = "images/print/receipt-header.bmp";

    public static final String IMAGES_PRINT_GIFT_VOUCHER2 = "images/print/gift-voucher2.bmp";

    public static final String IMAGES_PRINT_GIFT_VOUCHER_HEADER = "images/print/gift-voucher-header.bmp";
    
    public static final String IMAGES_PRINT_GIFT_VOUCHER3 = "images/print/gift-voucher3.bmp";    

    //treenodes
    public static final String IMAGES_TREE_GROUP_READ_ONLY = "images/Multichannel/Generic-Orange-16x16.png";

    /**
     * Sits under "images/fc/" with the till button images but has a single file and no ON/OFF
     * pair.
     */
    public static final String BUTTON_TILL_CONVERT_ST_REQUEST_TO_TR = "images/fc/Process.png";
}
