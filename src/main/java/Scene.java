import javax.microedition.lcdui.Graphics;

// A screen of UI elements painted top to bottom, with one selectable element selected
public final class Scene {

	public boolean				dirty;			// animations advance on the next paint
	public int					selected = -1;	// index of the selected element, -1 for none
	private final UiElement[]	elements;

	public Scene (UiElement[] elements) {
		this.elements = elements;
		for (int i = 0; i < elements.length; i++) elements[i].host = this;
		moveSelection(1);
	}

	// select the next selectable element up (dir -1) or down (dir 1); stays put if there is none
	public final void moveSelection (int dir) {
		for (int i = selected + dir; i >= 0 && i < elements.length; i += dir) {
			if (elements[i].isSelectable()) {
				selected = i;
				return;
			}
		}
	}

	// paint the elements top to bottom, with a bar of the given width behind the selected one
	public final void paint (Graphics g, int width) {
		int y = 0;
		for (int i = 0; i < elements.length; i++) {
			final int h = elements[i].getHeight();
			if (i == selected) {
				g.setColor(0xB0C8FF);
				g.fillRect(0, 0, width, h);
			}
			g.setColor(0x000000);
			elements[i].paint(g, Graphics.TOP|Graphics.LEFT);
			g.translate(0, h);
			y += h;
		}
		g.translate(0, -y);
		dirty = false;
	}
}
