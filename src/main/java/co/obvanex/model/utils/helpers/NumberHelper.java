package co.obvanex.model.utils.helpers;

import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.Currency;

import java.math.BigDecimal;
import java.sql.Connection;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Static helpers for price text, money rounding and for generating the next sequential code.
 */
public class NumberHelper {

   /**
    * Rounds half up to two decimals, working on the printed value so 1.005f gives 1.01.
    */
   public static float roundMonetaryValue(float value) {
      return new BigDecimal(Float.toString(value)).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
   }

   /**
    * Rounds half even to two decimals, like the basket totals: 2.345f gives 2.34.
    */
   public static float roundFloat(float value) {
      return new BigDecimal(Float.toString(value)).setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
   }

   /**
    * Amounts closer to zero than a tenth of a penny count as zero.
    */
   public static boolean isFloatZero(float value) {
      return Math.abs(value) < 0.001f;
   }

   /**
    * Two decimals with a point and no grouping, whatever the locale, so the text can go into SQL:
    * 1234.5 gives "1234.50".
    */
   public static String formatNumber(float value) {
      NumberFormat nf = NumberFormat.getInstance(Locale.UK);
      nf.setGroupingUsed(false);
      nf.setMaximumFractionDigits(2);
      nf.setMinimumFractionDigits(2);
      nf.setMinimumIntegerDigits(1);
      return nf.format(value);
   }
   
   public static String formatPrice(double priceToUse) {
      return formatPrice(null,priceToUse);
   }
   
   public static String formatPrice(Connection conn,double priceToUse) {
      return formatPrice(conn, priceToUse, true);
   }
   /**
    * Always two decimals, with grouping from the default locale, e.g. 1234.5 gives "£1,234.50" in
    * a UK locale. Without a connection the symbol stays "£"; with useCurrencySymbol false no
    * symbol is added.
    */
   public static String formatPrice(Connection conn,double priceToUse, boolean useCurrencySymbol) {
      String priceString;
      NumberFormat nf = NumberFormat.getInstance();
      nf.setMaximumFractionDigits(2);
      nf.setMinimumFractionDigits(2);
      nf.setMinimumIntegerDigits(1);

      String currencySymbol = "£";
      if(useCurrencySymbol){
	      if (conn != null) {
	    	  currencySymbol = Currency.getDefaultCurrencySymbol(conn);
	      }
      }
      else{
    	  currencySymbol = "";
      }
      priceString = currencySymbol + nf.format(priceToUse);

      return priceString;
   }

   /**
    * Picks a rule by content: all digits, letters only, or letters followed by digits.
    */
   public static String increment(String nextCode) {
      if (StringHelper.isNumber(nextCode)) {
         nextCode = incrementNumber(nextCode) + "";
      } else if (!areAnyNumbersInCode(nextCode)) {
         nextCode = incrementChars(nextCode) + "";
      } else {
         nextCode = incrementCharAndNumberMix(nextCode);
      }
      return nextCode;
   }

   /**
    * given AB001, generates AB002 and AB010 generates AB011; letters after the number count
    * first, so the customer ref AB01C gives AB01D and AB01Y gives AB02A
    */
   private static String incrementCharAndNumberMix(String nextCode) {
      int numChars = countCharsPreceedingNumber(nextCode);
      String charPrefix = nextCode.substring(0, numChars);
      String numberSuffix = nextCode.substring(numChars);
      String charSuffix = numberSuffix.replaceFirst("^[0-9]+", "");
      numberSuffix = numberSuffix.substring(0, numberSuffix.length() - charSuffix.length());
      if (charSuffix.length() > 0) {
         charSuffix = incrementChars(charSuffix);
         if (!charSuffix.matches("A+")) {
            return charPrefix + numberSuffix + charSuffix;
         }
      }
      String previousNumber = numberSuffix;
      numberSuffix = incrementNumber(numberSuffix);

      // A suffix no larger than before means the number rolled over, so the letters carry: "AB999" gives "AC001".
      if (Integer.parseInt(numberSuffix) <= Integer.parseInt(previousNumber)) {
         charPrefix = incrementChars(charPrefix);
      }
      nextCode = charPrefix + numberSuffix + charSuffix;
      return nextCode;
   }

   /**
    * given AA, generates AB, AC ... carrying into the previous letter after Z,
    * skipping codes rejected by checkForUnacceptablePhrase
    */
   private static String incrementChars(String nextCode) {
      String incrementedCode = nextCode;
      char c = ' ';
      // Works from the last letter back, and a wrap to 'A' carries into the letter before. "AY"
      // gives "AZ", rejected for z, then "AA", which carries to "BA". If every letter wraps, "YY"
      // gives "AA" at the same length.
      for (int i = nextCode.length(); i > 0; i--) {
         boolean containsUnacceptablePhrase = true;
         while (containsUnacceptablePhrase) {
            c = incrementChar(incrementedCode.substring(i - 1, i).toCharArray()[0]);
            incrementedCode = incrementedCode.substring(0,
                                                        i - 1) + c + incrementedCode.substring(i);
            containsUnacceptablePhrase = checkForUnacceptablePhrase(incrementedCode.substring(i - 1));
         }
         if (c != 'A') {
            return incrementedCode;
         }
      }
      return incrementedCode;
   }

   /**
    * Case-insensitive, since the code is lowercased before each check.
    */
   private static boolean checkForUnacceptablePhrase(String incrementedCode) {
      //if this code contains a rejected phrase or letter, it gets incremented again
      boolean unacceptablePhrase = false;
      if (incrementedCode.toLowerCase().indexOf("fo") > -1) {
         unacceptablePhrase = true;
      }
      if (incrementedCode.toLowerCase().indexOf("fu") > -1) {
         unacceptablePhrase = true;
      }
      //skip Q, O, I, L, Z, W, U
      if (incrementedCode.toLowerCase().indexOf("q") > -1) {
         unacceptablePhrase = true;
      }
      if (incrementedCode.toLowerCase().indexOf("o") > -1) {
         unacceptablePhrase = true;
      }
      if (incrementedCode.toLowerCase().indexOf("i") > -1) {
         unacceptablePhrase = true;
      }
      if (incrementedCode.toLowerCase().indexOf("l") > -1) {
         unacceptablePhrase = true;
      }
      if (incrementedCode.toLowerCase().indexOf("z") > -1) {
         unacceptablePhrase = true;
      }
      if (incrementedCode.toLowerCase().indexOf("w") > -1) {
         unacceptablePhrase = true;
      }
      if (incrementedCode.toLowerCase().indexOf("u") > -1) {
         unacceptablePhrase = true;
      }
      return unacceptablePhrase;
   }

   private static char incrementChar(char nextCodeChar) {
      if (nextCodeChar == 'Z') {
         return 'A';
      }
      nextCodeChar++;
      return nextCodeChar;
   }

   private static String incrementNumber(String nextCode) {
      int maxLength = nextCode.length();
      //convert it to a number
      int seq = Integer.parseInt(nextCode);
      //increment
      seq++;
      String sseq = seq + "";
      // The width is kept: "0099" gives "0100", and "99" rolls over to "01". The width must not
      // exceed the length of the zero string below.
      if (sseq.length() > maxLength) {
         //roll over to 1, padded with zeros below
         seq = 1;
         sseq = "1";
      }
      nextCode = "00000000000000000000000000000000000000000".substring(0,
                                                                       maxLength - sseq.length());
      nextCode += sseq;
      return nextCode;
   }

   /**
    * Returns the index of the first digit, which is also the prefix length; 0 when there is none.
    */
   private static int countCharsPreceedingNumber(String nextCode) {
      for (int i = 0; i < nextCode.length(); i++) {
         if (StringHelper.isNumber(nextCode.substring(i, i + 1))) {
            return i;
         }
      }
      return 0;
   }

   private static boolean areAnyNumbersInCode(String nextCode) {
      for (int i = 0; i < nextCode.length(); i++) {
         if (StringHelper.isNumber(nextCode.substring(i, i + 1))) {
            return true;
         }
      }
      return false;
   }
}
