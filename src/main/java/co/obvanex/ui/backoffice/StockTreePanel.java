package co.obvanex.ui.backoffice;

import co.obvanex.model.dndtree.DnDTreeNode;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.utils.XMLTree;
import co.obvanex.ui.utils.dndtree.DnDTree;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.tree.TreePath;

/**
 * The stock tree with a filter field above it.
 */
public class StockTreePanel extends JPanel {

	private static final long serialVersionUID = -5073962235130618294L;

	public DnDTree tree;
	JTextField filterField = new JTextField(20);

	public StockTreePanel(XMLTree xmlTree, boolean readOnly) {
		super(new BorderLayout());
		tree = new DnDTree(xmlTree, readOnly, false, false);
		filterField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionFilter();
			}
		});
		add(filterField, BorderLayout.NORTH);
		add(new JScrollPane(tree), BorderLayout.CENTER);
	}

	/**
	 * Applies the filter text: nodes whose name or search string contain it, and their ancestors,
	 * stay visible to the tree walkers and the matches are shown; an empty text clears the filter.
	 */
	public void actionFilter() {
		String text = filterField.getText().trim().toLowerCase();
		DnDTreeNode root = (DnDTreeNode) tree.getModel().getRoot();
		tree.clearSelection();
		applyFilter(root, text);
		root.setVisible(true);
		tree.getXmlTree().setFilterApplied(!text.equals(""));
		tree.repaint();
	}

	private boolean applyFilter(DnDTreeNode node, String text) {
		String searchString = (node.getAttributeValue(DnDTreeNode.ATTRIBUTE_SEARCH_STRING) + " "
				+ node.getAttributeValue(DnDTreeNode.ATTRIBUTE_NAME)).toLowerCase();
		boolean matches = !text.equals("") && searchString.indexOf(text) > -1;
		boolean visible = text.equals("") || matches;
		for (int i = 0; i < node.getChildCount(); i++)
			visible = applyFilter((DnDTreeNode) node.getChildAt(i), text) || visible;
		node.setVisible(visible);
		node.setFilterApplied(!text.equals(""));
		if (matches) {
			TreePath path = new TreePath(node.getPath());
			tree.makeVisible(path);
			tree.addSelectionPath(path);
		}
		return visible;
	}

	/**
	 * Cascades the price of a master article to its options (and on to their sites) through
	 * sp_cascade_price at the default site, then commits.
	 */
	public static void cascadePriceToOptions(PersistenceManager pm, int vendorArticleId) throws SQLException {
		Connection conn = pm.getConnection();
		PreparedStatement ps = conn.prepareStatement("select price from vendor_article where vendor_article_id = ?");
		try {
			ps.setInt(1, vendorArticleId);
			ResultSet rs = ps.executeQuery();
			BigDecimal price = rs.next() ? rs.getBigDecimal(1) : null;
			ps.close();
			if (price == null)
				return;
			int siteId = pm.getDefaultSiteId();
			ps = conn.prepareStatement("select sp.vendor_article_id from sp_cascade_price(?, ?, ?, ?) sp");
			ps.setInt(1, vendorArticleId);
			ps.setInt(2, siteId);
			ps.setBigDecimal(3, price.setScale(2, BigDecimal.ROUND_HALF_EVEN));
			ps.setInt(4, pm.getSite().getSiteSyncLevel(conn, siteId));
			rs = ps.executeQuery();
			// the procedure cascades as its rows are fetched
			while (rs.next())
				rs.getInt(1);
			conn.commit();
		} finally {
			ps.close();
		}
	}

}
