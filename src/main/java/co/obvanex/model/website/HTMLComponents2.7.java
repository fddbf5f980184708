package co.obvanex.model.website;

import co.obvanex.model.utils.AlphanumComparator;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.utils.NavigationRefinementSettings;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the HTML lists for the refinement blocks: options per level, brands and price bands. Each
 * method returns "" when there is no request, and null when the block is hidden or has nothing to
 * list. On any exception it logs and returns whatever markup was built up to that point.
 */
public class HTMLComponents2 {
  /**
   * Renders the option headers for one level. Request parameter "optIdLev<level>" holds the chosen
   * ids and "qso<level>" is the tag type. Sorting, selection and counts all key on the level held
   * in each entry.
   */
  public static String getRefineOptionsHTML(HttpServletRequest request,
      UserSession userSession, int level, boolean includeHeaderHTML) {
    String myTagType = "qso" + level;
    String myTagHdr = "optIdLev" + level;
    boolean cacheUsed = false;
    String htmlOutput = "";
    try {
      if (request == null) return "";

      // When only one choice per header is allowed and this header already has a value other than
      // blank or "0", the block is hidden.
      if (!userSession.getWebSite()
          .isNavigationRefinementAllowMultiChoicesWithinHeader()
          && request.getParameter(myTagHdr) != null
          && !request.getParameter(myTagHdr).trim().equals("")
          && !request.getParameter(myTagHdr).trim().equals("0")) {
        return null;
      }

      Hashtable<String, Triplet> refinementOptionInfo = userSession
          .getNavigationRefinementSettings().getRefinementOptionInfo();
      if ((refinementOptionInfo == null)
          || (refinementOptionInfo.size() == 0)) return null;

      String params = userSession.getNavigationRefinementSettings()
          .getRefinementAsQueryString(true, true, true, true, true, true, true,
              true, false);
      if (params == null) params = "";

      // A "tag" equal to this block's type means the last link followed came from this block. The
      // info cached for the header is then reused, and quantities show in square brackets instead
      // of parentheses.
      boolean hasMyTagChanged = (request.getParameter("tag") != null && request
          .getParameter("tag").equals(myTagType));
      if (hasMyTagChanged
          && (userSession.getLastBrandOrOptionsOrPriceCache() != null)
          && userSession.getLastBrandOrOptionsOrPriceCache().containsKey(
              myTagHdr)) {
        refinementOptionInfo = (Hashtable) userSession.getLastBrandOrOptionsOrPriceCache()
            .get(myTagHdr);
        cacheUsed = true;
      } else {
        userSession.getLastBrandOrOptionsOrPriceCache().remove(myTagHdr);
      }

      // The cache is filled only in multi-choice mode, so in single-choice mode the reuse branch
      // above never finds an entry.
      if (userSession.getWebSite()
          .isNavigationRefinementAllowMultiChoicesWithinHeader()) {
        userSession.getLastBrandOrOptionsOrPriceCache().put(myTagHdr,
            refinementOptionInfo);
      }

      Vector sortedKeys = ArrayHelper.getSortedKeys(refinementOptionInfo);
      if (sortedKeys.size() == 0) return null;

      // counts of option headers per kind, used to pick the block title
      int countKeywordColour = 0;
      int countKeywordSize = 0;
      int countKeywordOther = 0;

      ArrayList<String> sortedList = new ArrayList<String>();
      Connection conn = null;
      try {
        conn = userSession.getWebSite().getConnection();

        for (int i = 0; i < sortedKeys.size(); i++) {
          String optionDescription = sortedKeys.get(i) + "";
          Triplet triplet = refinementOptionInfo.get(optionDescription);

          // Triplet layout here: 0 is the comma-separated option ids, 1 is the quantity and 2 is
          // the level, both Integer.
          int optLevel = ((Integer) triplet.get(2)).intValue();
          if (optLevel == level) {

            String optionIds = triplet.get(0).toString();
            if (optionIds.trim().length() > 0) {

              String[] optionIdParts = optionIds.split(",");
              StringBuilder placeholders = new StringBuilder();
              for (int p = 0; p < optionIdParts.length; p++) {
                if (p > 0) placeholders.append(",");
                placeholders.append("?");
              }

              // One placeholder per id. Ids go through Integer.parseInt, so a non-numeric id
              // throws into the outer catch, and options after it are left out of the list.
              String sql = "select oh.description from option_hdr oh, option_data o where o.option_hdr_id = oh.option_hdr_id and o.option_id in ("
                  + placeholders + ")";

              PreparedStatement stmt = conn.prepareStatement(sql);
              try {
              for (int p = 0; p < optionIdParts.length; p++) {
                stmt.setInt(p + 1, Integer.parseInt(optionIdParts[p].trim()));
              }

              ResultSet rs = stmt.executeQuery();
              // Only the first matching header description is classified, however many ids the
              // entry has.
              if (rs.next()) {

                String hdrDesc = rs.getString(1);
                boolean foundColourOrSize = false;
                // A header naming both colour and size counts toward both totals. It counts as
                // "other" only when it names neither.
                if (hdrDesc != null
                    && (hdrDesc.toLowerCase().indexOf("colour") > -1 || hdrDesc
                        .toLowerCase().indexOf("color") > -1)) {
                  countKeywordColour++;
                  foundColourOrSize = true;
                }
                if (hdrDesc != null && hdrDesc.toLowerCase().indexOf("size") > -1) {
                  countKeywordSize++;
                  foundColourOrSize = true;
                }
                if (!foundColourOrSize) countKeywordOther++;
              }
              } finally {
                try {
                  stmt.close();
                } catch (Exception e) {
                }
              }
            }

            int qty = ((Integer) triplet.get(1)).intValue();

            // Zero-padding makes the alphanumeric sort order by quantity first: "00007:Red" sorts
            // before "00012:Blue". The key must be rebuilt in exactly this form at the membership
            // check below.
            sortedList
                .add(String.format("%05d", qty) + ":" + optionDescription);
          }
        }
      } catch (Exception ee) {
        userSession.getWebSite().writeToLog(ee);
      } finally {
        try {
          userSession.getWebSite().releaseConnection(conn);
        } catch (Exception e) {
        }
        ;
      }

      // keep only the 25 options with the highest quantities
      Collections.sort(sortedList, new AlphanumComparator());
      // The sort is ascending, so removing from the front drops the lowest quantities.
      if (sortedList.size() > 25) {
        while (sortedList.size() > 25) {
          sortedList.remove(0);
        }
      }

      htmlOutput = "<ul>";

      for (int i = 0; i < sortedKeys.size(); i++) {
        String optionDescription = sortedKeys.get(i) + "";
        Triplet triplet = refinementOptionInfo.get(optionDescription);

        int optLevel = ((Integer) triplet.get(2)).intValue();
        if (optLevel == level) {

          String tagId = triplet.get(0).toString();
          int qty = ((Integer) triplet.get(1)).intValue();

          // Entries that fell out of the top 25, or were never added because the query loop
          // stopped, are skipped.
          if (!sortedList.contains(String.format("%05d", qty) + ":"
              + optionDescription)) {
            continue;
          }

          boolean selected = false;
          String existingOptIdStr = request.getParameter(myTagHdr);
          if (existingOptIdStr == null) existingOptIdStr = "";
          // split drops trailing empty strings, so the appended comma adds no extra element.
          if (!existingOptIdStr.equals("")) existingOptIdStr += ",";
          if ((existingOptIdStr != null) && (!existingOptIdStr.equals(""))) {

            for (String optIdStr : existingOptIdStr.split(",")) {

              // An unparsable id stays 0 and never matches, because a match needs a positive id.
              int existingOptId = 0;
              try {
                existingOptId = Integer.parseInt(optIdStr);
              } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
              }

              int tagIdInt = 0;
              for (String tagIdStr : tagId.split(",")) {
                try {
                  tagIdInt = Integer.parseInt(tagIdStr);
                } catch (NumberFormatException nfe) {
                  nfe.printStackTrace();
                }

                if ((existingOptId > 0) && (existingOptId == tagIdInt)) {
                  selected = true;
                  break;
                }
              }
            }
          }

          String myParams = params;
          if (selected) {

            // A selected entry links to the same page with each of its ids removed from the header
            // parameter, which deselects it.
            for (String tagIdStr : tagId.split(","))
              myParams = StringHelper
                  .removeQueryStringValue(myParams, myTagHdr, tagIdStr + "");

          } else {

            // An unselected entry adds its ids. In multi-choice mode the current value is kept
            // URL-encoded. For example, current "12,15" and ids "17" give optIdLev1=12%2C15,17.
            String newParam = myTagHdr + "=" + tagId;
            if (request.getParameter(myTagHdr) != null) {

              if (userSession.getWebSite()
                  .isNavigationRefinementAllowMultiChoicesWithinHeader()) {
                newParam = myTagHdr + "="
                    + URLEncoder.encode(request.getParameter(myTagHdr), "UTF-8")
                    + "," + tagId;
              }
              myParams = StringHelper
                  .removeQueryStringKey(myParams, myTagHdr);
            }
            myParams += "&" + newParam;
          }

          // Any earlier tag is replaced, so the link carries this block's type and the next
          // request takes the cache branch.
          myParams = StringHelper
              .removeQueryStringKey(myParams, "tag=");
          myParams += "&tag=" + myTagType;

          // Zero-quantity entries appear only while selected.
          if (selected || qty > 0) {

            if (cacheUsed) {
              optionDescription += " [" + qty + "]";
            } else {
              optionDescription += " (" + qty + ")";
            }

            htmlOutput += "<li class=\"" + (selected ? "selected" : "unselected")
                + "\">";
            htmlOutput += "<a href=\""
                + getCategoryRefinementPageName(request, optionDescription,
                    userSession.getNavigationRefinementSettings(), null, null,
                    selected) + "?" + myParams + "\" >" + optionDescription
                + "</a>";
            htmlOutput += "</li>";
          }
        }
      }

      htmlOutput += "</ul>";
      // Nothing passed the filters, so the block is hidden.
      if (htmlOutput.equals("<ul></ul>")) return null;

      if (includeHeaderHTML) {

        String title = userSession.getWebSite()
            .getNavigationRefinementOptionsTitles().get(0) + "";
        // Example: 3 colour, 0 size and 2 other gives "colour"; 1 colour, 1 size and 1 other gives
        // "colour/size". Without a majority the first configured title stays.
        if (countKeywordColour > 0 && countKeywordSize == 0
            && countKeywordColour > countKeywordOther) {
          title = "colour";
        } else if (countKeywordSize > 0 && countKeywordColour == 0
            && countKeywordSize > countKeywordOther) {
          title = "size";
        } else if (countKeywordSize + countKeywordColour > countKeywordOther) {
          title = "colour/size";
        }

        htmlOutput = "<div id=\"refineoptlev"
            + level
            + "\" class=\"refineblock\"><div class=\"refinehead\">"
            + userSession.getWebSite().getText("refine.refinePrefix", "Refine by ")
            + title + "</div><div class=\"refineitems\">" + htmlOutput
            + "</div></div>";
      }

    } catch (Exception ee) {
      userSession.getWebSite().writeToLog(ee);
    }

    return htmlOutput;
  }

  /**
   * Renders the brand list. The "brand" parameter holds the chosen brand ids and "qsb" is the tag
   * type. Every brand is listed, without a top-N cut or a zero-quantity filter.
   */
  public static String getRefineBrandsHTML(HttpServletRequest request,
      UserSession userSession) {
    String myTagType = "qsb";
    String myTagHdr = "brand";
    boolean cacheUsed = false;
    String htmlOutput = "";
    try {
      if (request == null) return "";

      if (!userSession.getWebSite()
          .isNavigationRefinementAllowMultiChoicesWithinHeader()
          && request.getParameter(myTagHdr) != null
          && !request.getParameter(myTagHdr).trim().equals("")
          && !request.getParameter(myTagHdr).trim().equals("0")) {
        return null;
      }

      Hashtable<String, Triplet> refinementBrandInfo = userSession
          .getNavigationRefinementSettings().getRefinementBrandInfo();
      if ((refinementBrandInfo == null)
          || (refinementBrandInfo.size() == 0)) return null;

      String params = userSession.getNavigationRefinementSettings()
          .getRefinementAsQueryString(true, true, true, true, true, true, true,
              true, false);
      if (params == null) params = "";

      boolean hasMyTagChanged = (request.getParameter("tag") != null && request
          .getParameter("tag").equals(myTagType));
      if (hasMyTagChanged
          && (userSession.getLastBrandOrOptionsOrPriceCache() != null)
          && userSession.getLastBrandOrOptionsOrPriceCache().containsKey(
              myTagHdr)) {
        refinementBrandInfo = (Hashtable) userSession.getLastBrandOrOptionsOrPriceCache()
            .get(myTagHdr);
        cacheUsed = true;
      } else {
        userSession.getLastBrandOrOptionsOrPriceCache().remove(myTagHdr);
      }

      if (userSession.getWebSite()
          .isNavigationRefinementAllowMultiChoicesWithinHeader()) {
        userSession.getLastBrandOrOptionsOrPriceCache().put(myTagHdr,
            refinementBrandInfo);
      }

      Vector sortedKeys = ArrayHelper
          .getSortedKeys(refinementBrandInfo);
      if (sortedKeys.size() == 0) return null;

      htmlOutput = "<ul>";

      for (int i = 0; i < sortedKeys.size(); i++) {
        String tagDescription = sortedKeys.get(i) + "";
        Pair pair = refinementBrandInfo.get(tagDescription);

        // Entry layout here: 0 is the brand id and 1 is the quantity, both Integer.
        int tagId = ((Integer) pair.get(0)).intValue();
        int qty = ((Integer) pair.get(1)).intValue();

        boolean selected = false;
        String existingTagValue = request.getParameter(myTagHdr);

        if (existingTagValue == null) existingTagValue = "";
        if (!existingTagValue.equals("")) existingTagValue += ",";
        if ((existingTagValue != null) && (!existingTagValue.equals(""))) {
          for (String tagIdStr : existingTagValue.split(",")) {

            int existingTagId = 0;
            try {
              existingTagId = Integer.parseInt(tagIdStr);
            } catch (NumberFormatException nfe) {
              nfe.printStackTrace();
            }

            // Unparsable selected values stay 0 and never match, because brand ids must be
            // positive to count.
            if ((existingTagId > 0) && (existingTagId == tagId)) {
              selected = true;
              break;
            }
          }
        }

        String myParams = params;
        String newParam = "";
        String url = "";
        if (selected) {
          myParams = StringHelper
              .removeQueryStringValue(myParams, myTagHdr, tagId + "");
          // A selected brand's href comes from the deselect URL. It is built from the brand id and
          // the description with non-letters removed and lowercased, not from the page name and
          // params.
          url = NavigationRefinementSettings.getRefinementDeselectPageUrl(request, userSession, "qsb",
              "brand", tagId + "", StringHelper
                  .removeNonChars(tagDescription, true, false).toLowerCase()
                  .trim());
        } else {

          newParam = myTagHdr + "=" + tagId;
          if (request.getParameter(myTagHdr) != null) {

            if (userSession.getWebSite()
                .isNavigationRefinementAllowMultiChoicesWithinHeader()) {
              newParam = myTagHdr + "="
                  + URLEncoder.encode(request.getParameter(myTagHdr), "UTF-8") + ","
                  + tagId;
            }
            // A single-choice link replaces the whole "brand" value. A multi-choice link carries
            // the old value plus this id.
            myParams = StringHelper.removeQueryStringKey(myParams, myTagHdr);
          }
          myParams += "&" + newParam;
        }

        myParams = StringHelper.removeQueryStringKey(myParams, "tag=");
        myParams += "&tag=" + myTagType;

        if (cacheUsed) {
          tagDescription += " [" + qty + "]";
        } else {
          tagDescription += " (" + qty + ")";
        }

        String requestPageNameString = getCategoryRefinementPageName(request,
            tagDescription, userSession.getNavigationRefinementSettings(),
            null, null);
        // index.jsp is the fallback when no page name comes back.
        if (requestPageNameString == null)
          requestPageNameString = "index.jsp";

        if (!selected) {
          url = requestPageNameString + "?" + myParams;
        }

        htmlOutput += "<li class=\"" + (selected ? "selected" : "unselected")
            + "\">";
        htmlOutput += "<a href=\"" + url + "\" >" + tagDescription + "</a>";
        htmlOutput += "</li>";
      }

      htmlOutput += "</ul>";

    } catch (Exception ee) {
      userSession.getWebSite().writeToLog(ee);
    }

    return htmlOutput;
  }

  /**
   * Renders the price-band list. "priceband" holds the chosen band ids and "qsp" is the tag type.
   * Map keys are band ids as strings.
   */
  public static String getRefinePriceHTML(HttpServletRequest request,
      UserSession userSession) {
    String myTagType = "qsp";
    String myTagHdr = "priceband";
    boolean cacheUsed = false;
    String htmlOutput = "";
    try {
      if (request == null) return "";

      if (!userSession.getWebSite()
          .isNavigationRefinementAllowMultiChoicesWithinHeader()
          && request.getParameter(myTagHdr) != null
          && !request.getParameter(myTagHdr).trim().equals("")
          && !request.getParameter(myTagHdr).trim().equals("0")) {
        return null;
      }

      Hashtable<String, Triplet> refinementPriceInfo = userSession
          .getNavigationRefinementSettings().getRefinementPriceInfo();
      if ((refinementPriceInfo == null)
          || (refinementPriceInfo.size() == 0)) return null;

      String params = userSession.getNavigationRefinementSettings()
          .getRefinementAsQueryString(true, true, true, true, true, true, true,
              true, false);
      if (params == null) params = "";

      boolean hasMyTagChanged = (request.getParameter("tag") != null && request
          .getParameter("tag").equals(myTagType));
      if (hasMyTagChanged
          && (userSession.getLastBrandOrOptionsOrPriceCache() != null)
          && userSession.getLastBrandOrOptionsOrPriceCache().containsKey(
              myTagHdr)) {
        refinementPriceInfo = (Hashtable) userSession.getLastBrandOrOptionsOrPriceCache()
            .get(myTagHdr);
        cacheUsed = true;
      } else {
        userSession.getLastBrandOrOptionsOrPriceCache().remove(myTagHdr);
      }

      if (userSession.getWebSite()
          .isNavigationRefinementAllowMultiChoicesWithinHeader()) {
        userSession.getLastBrandOrOptionsOrPriceCache().put(myTagHdr,
            refinementPriceInfo);
      }

      Vector sortedKeys = ArrayHelper.getSortedKeys(refinementPriceInfo);
      if (sortedKeys.size() == 0) return null;

      htmlOutput = "<ul>";

      for (int i = 0; i < sortedKeys.size(); i++) {

        String tagIdStr = sortedKeys.get(i) + "";
        // A key that does not parse stays -1. It is logged and can never show as selected.
        int tagId = -1;
        try {
          tagId = Integer.parseInt(tagIdStr);
        } catch (Exception ee) {
          userSession.getWebSite().writeToLog(ee);
        }

        Pair pair = refinementPriceInfo.get(tagIdStr);
        // Entry layout here: 0 is the band description and 1 is the quantity as Integer.
        String tagDescription = (String) pair.get(0);
        int qty = ((Integer) pair.get(1)).intValue();

        boolean selected = false;
        String existingTagValue = request.getParameter(myTagHdr);

        if (existingTagValue == null) existingTagValue = "";
        if (!existingTagValue.equals("")) existingTagValue += ",";
        if ((existingTagValue != null) && (!existingTagValue.equals(""))) {
          for (String existingTagIdStr : existingTagValue.split(",")) {

            int existingTagId = 0;
            try {
              existingTagId = Integer.parseInt(existingTagIdStr);
            } catch (NumberFormatException nfe) {
              nfe.printStackTrace();
            }

            // Only positive parsed values can match, so "0" or blank selects nothing.
            if ((existingTagId > 0) && (existingTagId == tagId)) {
              selected = true;
              break;
            }
          }
        }

        String myParams = params;
        String newParam = "";
        if (selected) {

          myParams = StringHelper
              .removeQueryStringValue(myParams, myTagHdr, tagId + "");

        } else {

          newParam = myTagHdr + "=" + tagId;
          if (request.getParameter(myTagHdr) != null) {

            if (userSession.getWebSite()
                .isNavigationRefinementAllowMultiChoicesWithinHeader()) {
              newParam = myTagHdr + "="
                  + URLEncoder.encode(request.getParameter(myTagHdr), "UTF-8") + ","
                  + tagId;
            }
            myParams = StringHelper.removeQueryStringKey(myParams, myTagHdr);
          }
          myParams += "&" + newParam;
        }

        myParams = StringHelper.removeQueryStringKey(myParams, "tag=");
        myParams += "&tag=" + myTagType;

        if (cacheUsed) {
          tagDescription += " [" + qty + "]";
        } else {
          tagDescription += " (" + qty + ")";
        }

        String requestPageNameString = getCategoryRefinementPageName(request,
            tagDescription, userSession.getNavigationRefinementSettings(),
            null, null);
        if (requestPageNameString == null)
          requestPageNameString = "index.jsp";

        htmlOutput += "<li class=\"" + (selected ? "selected" : "unselected")
            + "\">";
        // Unlike brands, a selected band still links to the page name with the band removed from
        // the params.
        htmlOutput += "<a href=\"" + requestPageNameString + "?" + myParams
            + "\" >" + tagDescription + "</a>";
        htmlOutput += "</li>";
      }

      htmlOutput += "</ul>";

    } catch (Exception ee) {
      userSession.getWebSite().writeToLog(ee);
    }

    return htmlOutput;
  }
}
