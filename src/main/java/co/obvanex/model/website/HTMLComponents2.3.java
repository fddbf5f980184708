package co.obvanex.model.website;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.TagCollection;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.utils.NavigationRefinementSettings;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

public class HTMLComponents2 {
  
  public static String getCurrentRefinementSelection(HttpServletRequest request, UserSession userSession, String selectClass, String refineTextPrefix)
  {
    return getCurrentRefinementSelection(request, userSession, selectClass, refineTextPrefix, new ArrayList<String>());
  }
  
  
  public static String getCurrentRefinementSelection(HttpServletRequest request, UserSession userSession, String selectClass, String refineTextPrefix, ArrayList<String> currentDescsUsed)
  {
    String currRefineHtml = "";
    
    ArrayList<Pair> currentSelection = NavigationRefinementSettings.getRefinementCurrentSelection(request, userSession);
    
    if(currentSelection.size() > 0)
    {
      currRefineHtml += "<div id=\"taghdrsearch\" class=\"refineblock\">";
      currRefineHtml += "<ul class=\"refineitems\">";
      for(int i=0; i < currentSelection.size(); ++i)
      {
        currRefineHtml += "<li><a href=\"" + escapeAttribute(currentSelection.get(i).get(1).toString()) + "\">" + currentSelection.get(i).get(0).toString() + "</a></li>";
      }
      currRefineHtml += "</ul>";        
      currRefineHtml += "</div>";
    }
    
    return currRefineHtml;
  }
  
    
  
  public static String getCurrentTagFilterRefinementSelection(HttpServletRequest currentRequest, UserSession userSession, String selectClass, String refineTextPrefix)
  {
    return getCurrentRefinementSelection(currentRequest, userSession, selectClass, refineTextPrefix, new ArrayList<String>());
  }
  
  public static Hashtable<String,String> getCurrentTagFilterRefinementSelection(HttpServletRequest currentRequest, UserSession userSession, String selectClass, String refineTextPrefix, ArrayList<String> currentDescsUsed)
  {
    Hashtable<String,String> resultsToBeSorted = new Hashtable<String,String>();
    StringBuilder output = new StringBuilder();
    WebSite website = userSession.getWebSite();
    
    String params = userSession.getNavigationRefinementSettings().getRefinementAsQueryString(true, true, true, true, true, true, true, true, false);
        
    HttpServletRequest request = userSession.getNavigationRefinementSettings().getLastRequest();
    if(request == null)
    {
      userSession.getNavigationRefinementSettings().clearCurrentRefinementPageNameCache();
      return resultsToBeSorted;
    }
    
    if(request.getParameter("brand") != null && !request.getParameter("brand").trim().equals("0") && !request.getParameter("brand").trim().equals(""))
    {
      String brandDesc = "";
      Connection conn = null;
      Statement stmt = null;
      
      try 
      {
        conn = userSession.getWebSite().getConnection();
        stmt = conn.createStatement();
        // the brand id is parsed as a number so that no request text reaches the SQL
        String sql = "select domain_description from domain_data where domain_id = " + Long.parseLong(request.getParameter("brand").trim());
        ResultSet rs = stmt.executeQuery(sql);
        
        if(rs.next())
        {
          brandDesc = rs.getString(1);
        }
      }
      catch(Exception sqlEx)
      {
        userSession.getWebSite().writeToLog(sqlEx);
      }
      finally
      {
        try{stmt.close();}catch(Exception e){}
        try{userSession.getWebSite().releaseConnection(conn);}catch(Exception e){}          
      }      

      output.append("<div id=\"refinebrandcurrent\" class=\"refineblock\">");
        output.append("<ul class=\"refineitems\">");
        String myParams = params;
        String myParamOrigParamEntry = "brand=" + request.getParameter("brand"); 
        myParams = myParams.replace("&" + myParamOrigParamEntry, "");
        myParams = myParams.replace(myParamOrigParamEntry, "");
        output.append("<li><a href=\"" + escapeAttribute(HTMLComponents2.getCategoryRefinementPageName(request, "", userSession.getNavigationRefinementSettings(), brandDesc, currentDescsUsed)) + "\" >" + brandDesc + "</a></li>");
        output.append("</ul>");        
      output.append("</div>");
      
      output.append("</div>");
      
      
      resultsToBeSorted.put(brandDesc, output.toString());
      output = new StringBuilder();
    }
    
    ArrayList topTags = website.getArticleMenu().getTopLevelTags();
    
    TagCollection tagCollection = userSession.getCurrentTagSettings();
    
    if(topTags != null && topTags.size() > 0)
    {
      for(int i=0; i < topTags.size(); ++i)
      {
        Pair pair = (Pair)topTags.get(i);
        Integer id = (Integer)pair.get(0);
        String desc = (String)pair.get(1);
        
        String currentValue = HTMLHelper.getURLQueryParameterValue(params, "tagHdrId" + id);
        String myParamOrigParamEntry = "tagHdrId" + id + "=" + currentValue;
        String tagDesc = "";
        String selectedTagDesc = "";
        
        if(!currentValue.equals("") && !currentValue.equals("0"))
        {
          output.append("<div id=\"refinetagcurrent\">");        
          output.append("<div id=\"taghdr" + id + "\" class=\"refineblock\">");
          output.append("<ul class=\"refineitems\">");
          ArrayList tags = website.getArticleMenu().getTags(id.intValue(), userSession);
                          
          if(tags != null && tags.size() > 0)
          {
            for(int j=0; j < tags.size(); ++j)
            {                
              boolean selected = false;
              
              Triplet tagPair = (Triplet)tags.get(j); 
              Integer tagId = (Integer)tagPair.get(0);
              
              tagDesc = (String)tagPair.get(1);
              Integer numVaIdsTagged = (Integer)tagPair.get(2);
              if(tagCollection != null && tagCollection.size() > 0 && tagCollection.containsKey(id))
              {
                ArrayList currSelected = (ArrayList)tagCollection.get(id);
                Pair selectedPair = (Pair)currSelected.get(currSelected.size() -1);
                Integer alreadySelected = (Integer)selectedPair.get(0);
                
                if(alreadySelected.equals(tagId))
                {
                  selected = true;
                }
              }
              
              if(selected)
              {
                String myParams = params;
                
                myParams = myParams.replace("&" + myParamOrigParamEntry, "");
                myParams = myParams.replace(myParamOrigParamEntry, "");
                output.append("<li><a href=\"" + escapeAttribute(getCategoryRefinementPageName(request, "", userSession.getNavigationRefinementSettings(), tagDesc, currentDescsUsed)) + "\" >" + tagDesc + "</a></li>");
                selectedTagDesc = tagDesc;
                
              }
            }
          }
                    
          output.append("</ul>");
          output.append("</div>");
          
          output.append("</div>");
          
          resultsToBeSorted.put(selectedTagDesc, output.toString());
          output = new StringBuilder();
        }
      }      
    }
    
    if(website.getNavigationRefinementOptionsTitles() != null)
    {
      
      if(request.getParameter("optIdLev1") != null && !request.getParameter("optIdLev1").trim().equals("0") && !request.getParameter("optIdLev1").trim().equals(""))
      {
        addOptionLevelCurrentRefinement(request, userSession, refineTextPrefix, output, params, "optIdLev1", userSession.getWebSite().getNavigationRefinementOptionsTitles().get(0)+"", currentDescsUsed, resultsToBeSorted);
      }
      
      if(request.getParameter("optIdLev2") != null && !request.getParameter("optIdLev2").trim().equals("0") && !request.getParameter("optIdLev2").trim().equals(""))
      {
        addOptionLevelCurrentRefinement(request, userSession, refineTextPrefix, output, params, "optIdLev2", userSession.getWebSite().getNavigationRefinementOptionsTitles().get(1)+"", currentDescsUsed, resultsToBeSorted);
      }
      
      if(request.getParameter("optIdLev3") != null && !request.getParameter("optIdLev3").trim().equals("0") && !request.getParameter("optIdLev3").trim().equals(""))
      {
        addOptionLevelCurrentRefinement(request, userSession, refineTextPrefix, output, params, "optIdLev3", userSession.getWebSite().getNavigationRefinementOptionsTitles().get(2)+"", currentDescsUsed, resultsToBeSorted);
      }
      
    }
    
    output = new StringBuilder();
        
        
    if(request.getParameter("searchStr") != null && !request.getParameter("searchStr").trim().equals(""))
    {
      output.append("<div id=\"refinesearchstrcurrent\" class=\"refineblock\">");
        output.append("<ul class=\"refineitems\">");
        String myParams = params;
        String myParamOrigParamEntry = "searchStr=" + request.getParameter("searchStr");
        myParams = myParams.replace("&" + myParamOrigParamEntry, "");
        myParams = myParams.replace(myParamOrigParamEntry, "");
        String searchDesc = request.getParameter("searchStr");
        // the search text comes from the request, so it is escaped before it is written into the page
        String searchDescHtml = searchDesc.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        output.append("<li><a href=\"" + escapeAttribute(HTMLComponents2.getCategoryRefinementPageName(request, "", userSession.getNavigationRefinementSettings(), searchDesc, currentDescsUsed)) + "\" >" + searchDescHtml + "</a></li>");
        output.append("</ul>");        
        output.append("</div>");
      
      resultsToBeSorted.put(searchDesc, output.toString());
      output = new StringBuilder();
    }
    
    return resultsToBeSorted;
  
  }
  
  
  public static String getCategoryRefinementPageName(HttpServletRequest request, String tagDesc)
  {
    return getCategoryRefinementPageName(request, tagDesc, null, null, null);
    
  }
  
  
  public static String getCategoryRefinementPageName(HttpServletRequest request, String tagDesc, NavigationRefinementSettings navigationRefinementSettings, String cacheKey, ArrayList<String> currentDescsUsed)
  {
    
    return getCategoryRefinementPageName(request, tagDesc, navigationRefinementSettings, cacheKey, currentDescsUsed, false);
  }
  
  
  public static String getCategoryRefinementPageName(HttpServletRequest request, String tagDesc, NavigationRefinementSettings navigationRefinementSettings, String cacheKey, ArrayList<String> currentDescsUsed, boolean deselecting)
  {
    String pageName = null;
    if(cacheKey != null && navigationRefinementSettings != null && navigationRefinementSettings.getCurrentRefinementPageNameCache().containsKey(cacheKey))
    {
      currentDescsUsed.add(cacheKey);
      return (String)navigationRefinementSettings.getCurrentRefinementPageNameCache().get(cacheKey);
    }
    if(pageName == null && request != null)
    {
      if(request.getAttribute("origPageName") != null)
        pageName = "" + request.getAttribute("origPageName");
      else
        pageName = request.getRequestURI();
    }
    if(pageName == null)      
      return null;
        
    pageName = pageName.substring(pageName.lastIndexOf("/") + 1);
    
    int irgIdx = pageName.indexOf(".irc");
     
    if(irgIdx == -1)
      irgIdx = pageName.indexOf(".htm");
    
    if(irgIdx == -1)
      irgIdx = pageName.indexOf(".jsp");
        
    String categoryPageName = pageName;
    if(irgIdx > -1)
      categoryPageName = pageName.substring(0, irgIdx);
    
    
     if(tagDesc.indexOf("(") > -1)
       tagDesc = tagDesc.substring(0, tagDesc.indexOf("("));
     
     if(tagDesc.indexOf("[") > -1)
       tagDesc = tagDesc.substring(0, tagDesc.indexOf("["));

    try
    {
      
      if(tagDesc != null && !tagDesc.equals(""))
      {
        if(deselecting)
        {
          categoryPageName = (categoryPageName.replace("_" + StringHelper.removeNonChars(tagDesc, true, false).toLowerCase().trim(), "")) + ".irc";
        }
        else
        {
          categoryPageName = (categoryPageName) + "_" + StringHelper.removeNonChars(tagDesc, true, false).toLowerCase().trim() + ".irc";
        }
      }
      else     
        categoryPageName = categoryPageName + ".irc";
      
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
    
    try
    {
      categoryPageName = WebSite.getBaseURL(request) + "/" + categoryPageName;
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
    
    if(cacheKey != null && navigationRefinementSettings != null)
    {       
      if(categoryPageName.lastIndexOf("_") > -1)
        categoryPageName = categoryPageName.substring(0, categoryPageName.lastIndexOf("_")) + ".irc";
      
      categoryPageName = navigationRefinementSettings.getLastURL() + ((navigationRefinementSettings.getLastQueryParams() != null && !navigationRefinementSettings.getLastQueryParams().trim().equals(""))?"?" + navigationRefinementSettings.getLastQueryParams():"");
      
      if(categoryPageName == null || categoryPageName.equals("null"))
        categoryPageName = "index.jsp";
      
      if(!navigationRefinementSettings.getCurrentRefinementPageNameCache().containsKey(cacheKey))
      {
        navigationRefinementSettings.getCurrentRefinementPageNameCache().put(cacheKey, categoryPageName);
        navigationRefinementSettings.getCurrentRefinementPageNameSeq().remove(cacheKey);
        navigationRefinementSettings.getCurrentRefinementPageNameSeq().add(cacheKey);
        currentDescsUsed.add(cacheKey);
      }
    }
    
    
    
    return categoryPageName;
  }
  
  
  private static void addOptionLevelCurrentRefinement(HttpServletRequest currentRequest, UserSession userSession, String refineTextPrefix, StringBuilder output, String params, String requestParam, String heading, ArrayList<String> currentDescsUsed, Hashtable<String, String> resultsToBeSorted)
  {            
    String desc = "";
    Connection conn = null;
    Statement stmt = null;
    
    HttpServletRequest request = userSession.getNavigationRefinementSettings().getLastRequest();
    
    try 
    {
      conn = userSession.getWebSite().getConnection();
      stmt = conn.createStatement();
      String param = request.getParameter(requestParam) + "";
      
      if(param.indexOf(",") == -1)
      {
        // the option id is parsed as a number so that no request text reaches the SQL
        String sql = "select description from option_data where option_id = " + Long.parseLong(param.trim());
        ResultSet rs = stmt.executeQuery(sql);

        if(rs.next())
        {
          desc = rs.getString(1);
        }
      }
      else
        desc = "[multiple tags]";
    }
    catch(Exception sqlEx)
    {
      userSession.getWebSite().writeToLog(sqlEx);
    }
    finally
    {
      try{stmt.close();}catch(Exception e){}
      try{userSession.getWebSite().releaseConnection(conn);}catch(Exception e){}          
    }      

    output.append("<div id=\"refine" + requestParam + "current\" class=\"refineblock\">");
      output.append("<ul class=\"refineitems\">");
      String myParams = params;
      String myParamOrigParamEntry = requestParam + "=" + request.getParameter(requestParam);;
      myParams = myParams.replace("&" + myParamOrigParamEntry, "");
      myParams = myParams.replace(myParamOrigParamEntry, "");
      output.append("<li><a href=\"" + escapeAttribute(getCategoryRefinementPageName(request, "", userSession.getNavigationRefinementSettings(), desc, currentDescsUsed)) + "\" >" + desc + "</a></li>");
      output.append("</ul>");
    output.append("</div>");

    resultsToBeSorted.put(desc, output.toString());
    output = new StringBuilder();
  
  }
  
  private static String escapeAttribute(String value)
  {
    return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
  }
  
    public static String getTagParams(HttpServletRequest request)
  {
    return getTagParams(request, false, false);
  }
  
  
  public static boolean isAllQuickShopAndAllDefault(HttpServletRequest request)
  {
    try
    {
      if(request == null)
        return false;
      
      Enumeration paramNames = request.getParameterNames();
      while(paramNames.hasMoreElements())
      {
        String attrib = (String)paramNames.nextElement();

        if(attrib.startsWith("tagHdrId"))
        {
          if(!request.getParameter(attrib).equals("0"))
            return false;          
        }
        else if(!attrib.equals("tag") && !attrib.equals("id") && !request.getParameter(attrib).equals("0"))
          return false;          
      }
    }
    catch(Exception ex)
    {
      return false;
    }
    
    return true;
  }
   
  public static String getTagParams(HttpServletRequest request, boolean includePreceedingAmpersandIfNonBlank, boolean includePreceedingTagParamIfNonBlank)
  {
    String tagParams = "";
    
    if(request == null)
      return tagParams;
    
    Enumeration paramNames = request.getParameterNames();
    while(paramNames.hasMoreElements())
    {
      String attrib = (String)paramNames.nextElement();
      
      if(attrib.startsWith("tagHdrId"))
      {
        if(!tagParams.equals(""))
          tagParams += "&";
        
        tagParams += attrib + "=" + request.getParameter(attrib);
      }
    }
    
    if(includePreceedingTagParamIfNonBlank && !tagParams.equals(""))
    {
      tagParams = "tag=qs&" + tagParams;
    }
    
    if(includePreceedingAmpersandIfNonBlank && !tagParams.equals(""))
    {
      tagParams = "&" + tagParams;
    }
    
    
    return tagParams;
  }


    public static String getTopSellersHTML(WebSite webSite) {
        return getTopSellersHTML(webSite, webSite.getTopSellingItemsNumToShow(), webSite.getTopSellingItemsImageSize(), "menu", "stockitemthumbimage");
    }

    public static String getTopSellersHTML(WebSite webSite, int numToShow, int imageSize, String textLinkClassName, String imageLinkClassName) {
        return getTopSellersHTML(webSite, numToShow, imageSize, textLinkClassName, imageLinkClassName, 31);
    }
    public static String getTopSellersHTML(WebSite webSite, int numToShow, int imageSize, String textLinkClassName, String imageLinkClassName, int numberOfDays) {
        StringBuilder html = new StringBuilder();
        try {
            boolean reset = true;
            if (webSite.getTopSellingItemsImageSize() == imageSize && webSite.getTopSellingItemsNumToShow() == numToShow) {
                reset = false;
            } else {
                webSite.setTopSellingItemsImageSize(imageSize);
                webSite.setTopSellingItemsNumToShow(numToShow);

            }


            if (webSite.getArticleMenu().isTopSellersInitialising()) {
                return "";
            }

            ArrayList<String[]> items = webSite.getArticleMenu().getTopSellers(numToShow, imageSize, reset, numberOfDays);

            if (items != null) {


                boolean renderForHumanReadability = false;
                html.append("<ul>");
                for (String[] item : items) {

                    html.append("<li>");
                    if (renderForHumanReadability) html.append("\n");

                    html.append("<a href=\"").append(item[1]).append("\"");
                    if (imageLinkClassName != null && !"".equals(imageLinkClassName))
                        html.append(" class=\"").append(imageLinkClassName).append("\"");

                    html.append(">");
                    if (renderForHumanReadability) html.append("\n");

                    html.append("<img src=\"").append(item[0]).append("\" alt=\"").append(item[2]).append("\" title=\"").append(item[2]).append("\"");
                    if (imageLinkClassName != null && !"".equals(imageLinkClassName))
                        html.append(" class=\"").append(imageLinkClassName).append("\"");
                    html.append("/>");
                    html.append("</a>");
                    if (renderForHumanReadability) html.append("\n");

                    if (renderForHumanReadability) html.append("\n");
                    html.append("<a href=\"").append(item[1]).append("\"");
                    if (textLinkClassName != null && !"".equals(textLinkClassName))
                        html.append(" class=\"").append(textLinkClassName).append("\"");

                    html.append(">");

                    String shortDesc = item[2];
                    if (webSite.isAllowPrefixNumberDotSorting() && shortDesc.length() > 5 && shortDesc.substring(0, 5).indexOf(".") > -1) {
                        shortDesc = shortDesc.substring(shortDesc.substring(0, 5).indexOf(".") + 1).trim();
                    }
                    html.append(shortDesc);

                    if (renderForHumanReadability) html.append("\n");
                    html.append("</a>");

                    if (renderForHumanReadability) html.append("\n");
                    html.append("</li>");
                }

                html.append("</ul>");


            }

            webSite.setTopSellingItemsImageSize(imageSize);
            webSite.setTopSellingItemsNumToShow(numToShow);

        } catch (Exception e) {
            webSite.writeToLog(e);
        }

        return html.toString();
    }

}
