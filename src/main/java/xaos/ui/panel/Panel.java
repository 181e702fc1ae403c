/*
 * Base class for screen panels: it stores a position and size and draws them as one quad textured
 * with the layout's panel texture region. The no-argument constructor insets the panel by three
 * character heights from each edge of the map view; an 800x600 view with charHeight 16 gives a
 * 704x504 panel at (48,48).
 */
package xaos.ui.panel;

import org.lwjgl.opengl.GL11;

import xaos.hud.Layout;
import xaos.hud.MapRenderer;
import xaos.utils.GlUtil;
import xaos.utils.TextUtil;

public class Panel {
	
	private int posX;
	private int posY;
	private int width;
	private int height;
	
	public Panel() {
		this(TextUtil.charHeight * 3, TextUtil.charHeight * 3, MapRenderer.viewWidth - TextUtil.charHeight * 6, MapRenderer.viewHeight - TextUtil.charHeight * 6);
	}
	
	protected Panel(int x, int y, int w, int h) {
		posX = x;
		posY = y;
		width = w;
		height = h;
	}

	public final int getX() {
		return posX;
	}

	public final int getY() {
		return posY;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public void draw() {
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, Layout.panelTexture.getTextureId());
		GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
		GlUtil.begin(GL11.GL_QUADS);
		// The quad covers the whole rectangle, stretching the U1..U2, V1..V2 texture region over
		// it.
		GlUtil.drawQuad(posX, posY, posX + width, posY + height, Layout.panelTexture.getU1(), Layout.panelTexture.getV1(), Layout.panelTexture.getU2(), Layout.panelTexture.getV2());
		GlUtil.end();

	}	

}
