package co.obvanex.ui.utils;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

/**
 * Component tree helpers.
 */
public class SwingUtils {

	/**
	 * All components below root that are instances of clazz, depth first in the order the
	 * containers hold them.
	 */
	public static <T extends Component> List<T> getDescendantsOfClass(Class<T> clazz, Container root) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (clazz.isInstance(c))
				found.add(clazz.cast(c));
			if (c instanceof Container)
				found.addAll(getDescendantsOfClass(clazz, (Container) c));
		}
		return found;
	}

}
