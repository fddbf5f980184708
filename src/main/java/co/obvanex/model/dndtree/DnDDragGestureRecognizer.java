/*
 * Recognizes a drag gesture in a Swing component from its raw mouse events. A left-button press
 * starts an event list, and each left-button drag is appended to it. Once the pointer has moved
 * more than the threshold from the press on either axis, the stored listener receives a
 * DragGestureEvent and the list is cleared. A release, or a drag without the left button, discards
 * the gesture. The remaining overrides delegate to MouseDragGestureRecognizer.
 */
package co.obvanex.model.dndtree;

import java.awt.Component;
import java.awt.Point;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.MouseDragGestureRecognizer;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.TooManyListenersException;

import javax.swing.JComponent;

public class DnDDragGestureRecognizer extends MouseDragGestureRecognizer
		implements MouseListener, MouseMotionListener {

    public DnDDragGestureRecognizer(DragSource ds) {
        super(ds);
    }

    public DnDDragGestureRecognizer(DragSource ds, Component c) {
        super(ds, c);
    }

    public DnDDragGestureRecognizer(DragSource ds, Component c, int act) {
        super(ds, c, act);
    }

    protected DnDDragGestureRecognizer(DragSource ds, Component c, int act,
									   DragGestureListener dgl) {
        super(ds, c, act, dgl);
    }

    /**
     * Distance in pixels, per axis, that a drag must exceed from the press point; a press at
     * (100,100) dragged to (105,112) fires because dy is 12.
     */
    final int motionThreshold = 10;
    /**
     * The first entry, if any, is the button-1 press and serves as the trigger event; the later
     * entries are the drags since then.
     */
    List events = new ArrayList(1);
    JComponent theComponent;
    DragGestureListener dgl;
	int initialAction;

	/**
	 * Only this constructor registers the recognizer as a mouse listener on the component and
	 * stores the listener that mouseDragged notifies.
	 */
	public DnDDragGestureRecognizer(JComponent theComponent,
									int initialAction,
									DragGestureListener dgl) {
		super(DragSource.getDefaultDragSource(), theComponent, initialAction);
		theComponent.addMouseListener(this);
		theComponent.addMouseMotionListener(this);
		this.theComponent = theComponent;
		this.initialAction = initialAction;
		this.dgl = dgl;
    }

    /**
     * Every press resets the gesture; a press without button 1 leaves the list empty, so later
     * drags are ignored.
     */
    public void mousePressed(MouseEvent e) {
        events.clear();
        int x = e.getX(), y = e.getY();

        if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
            events.add(e);
        }
    }

    public void mouseReleased(MouseEvent e) {
        events.clear();
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
    }

    public void mouseDragged(MouseEvent e) {
        if (getTriggerEvent() != null) { // a button-1 press started this gesture
            if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
                events.add(e);
				MouseEvent trigger = (MouseEvent)getTriggerEvent();
				Point origin = trigger.getPoint();
                Point current = e.getPoint();

				// Distances are measured from the press, not from the previous drag, and the
				// listener is called directly with initialAction and the current point rather than
				// through fireDragGestureRecognized.
				int dx = Math.abs(origin.x - current.x);
                int dy = Math.abs(origin.y - current.y);

                // The gesture is cleared after firing, so further drag events do not fire again
                // until the next press.
                if (dx > motionThreshold || dy > motionThreshold) {
                    // then the drag followed a somewhat intentional path

                    dgl.dragGestureRecognized(new DragGestureEvent(this,
						initialAction, current, events));
                    events.clear();
                }
            } else {
                events.clear(); // user may have performed some other gesture
            }
        }
    }

    /**
     * Returns null when no press is pending, which mouseDragged uses to skip drags.
     */
    public InputEvent getTriggerEvent() {
        return events.isEmpty() ? null : (InputEvent)events.get(0);
    }

    /**
     * Replaces any pending gesture with a single event, which becomes the trigger.
     */
    public void setTriggerEvent(InputEvent e) {
        events.clear();
        events.add(e);
    }

    /**
     * Empty so the base class adds no listeners of its own; the custom constructor adds them
     * instead.
     */
    protected void registerListeners() {}

    protected void unregisterListeners() {}

    /**
     * These synchronized overrides only delegate to MouseDragGestureRecognizer.
     */
    public synchronized void addDragGestureListener(DragGestureListener dgl)
            throws TooManyListenersException {
        super.addDragGestureListener(dgl);
    }

    protected synchronized void appendEvent(InputEvent awtie) {
        super.appendEvent(awtie);
    }

    protected synchronized void fireDragGestureRecognized(int dragAction,
														  Point p) {
        super.fireDragGestureRecognized(dragAction, p);
    }

    public synchronized Component getComponent() {
        return super.getComponent();
    }

    public DragSource getDragSource() {
        return super.getDragSource();
    }

    public synchronized int getSourceActions() {
        return super.getSourceActions();
    }

    public synchronized void removeDragGestureListener(DragGestureListener dgl) {
        super.removeDragGestureListener(dgl);
    }

    public void resetRecognizer() {
        super.resetRecognizer();
    }

    public synchronized void setComponent(Component c) {
        super.setComponent(c);
    }

    public synchronized void setSourceActions(int actions) {
        super.setSourceActions(actions);
    }
}
