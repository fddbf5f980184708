package co.obvanex.ui.utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * A strip that scrolls its message from right to left for as long as it is on screen.
 */
public class Ticker extends JComponent {

	private static final long serialVersionUID = -1487216380470394523L;

	String message;
	int offset = 0;
	Timer timer = new Timer(30, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			offset++;
			repaint();
		}
	});

	public Ticker(String message, Color background, Color foreground, Font font) {
		this.message = message;
		setBackground(background);
		setForeground(foreground);
		setFont(font);
		setOpaque(true);
	}

	public void addNotify() {
		super.addNotify();
		timer.start();
	}

	public void removeNotify() {
		timer.stop();
		super.removeNotify();
	}

	protected void paintComponent(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(getForeground());
		g.setFont(getFont());
		int textWidth = g.getFontMetrics().stringWidth(message);
		// the text enters at the right edge and leaves at the left before it starts again
		int x = getWidth() - offset % (getWidth() + textWidth + 1);
		g.drawString(message, x, (getHeight() + g.getFontMetrics().getAscent() - g.getFontMetrics().getDescent()) / 2);
	}

}
