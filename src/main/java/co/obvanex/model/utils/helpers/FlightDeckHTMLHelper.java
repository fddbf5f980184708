/*
 * Builds a right-aligned table holding one "View table" link with an icon; clicking it passes href
 * to GB_showPage with a fixed title.
 */
package co.obvanex.model.utils.helpers;

public class FlightDeckHTMLHelper extends HTMLHelper
{
    public static String getViewTableLinkHTML(String href)
    {
        return "<table align=\"right\" style=\"margin:0 40 40 0px;\"><tr><td><a href=\"" + href + "\" onclick=\"return GB_showPage('Connect Flight Deck - Table View', this.href)\" ><img src=\"/template/images/viewastable.png\">View table</a></td></tr></table>";
    }
}
