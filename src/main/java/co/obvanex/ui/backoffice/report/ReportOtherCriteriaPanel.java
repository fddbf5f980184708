package co.obvanex.ui.backoffice.report;

import javax.swing.JPanel;

/**
 * The part of a report or label dialog that holds the criteria particular to one report.
 */
public class ReportOtherCriteriaPanel extends JPanel {

	private static final long serialVersionUID = -2931046551262209316L;

}
