package app.effects;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Carousel {
    public int dimColor = 0xa0a0a0;
    public int selectedColor = 0x000000;
    public int bgColor = 0x77ff0000;
    public int itemHeight = 22;
    public boolean showPrevious = true;
    public boolean showNext = true;
    private int x;
    private int y;
    private int width;
    private int height;
    private Vector items;
    private int selectedIndex = -1;
    private int itemCount = 0;
    private static final Font dimFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final Font selectedFont = Font.getFont(Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private int glowStart;
    private int lineVelX;
    private int lineX;
    private int barTop;
    private int lineXEnd;
    private int barMiddle;
    private int lineXStart;
    private int barBottom;
    private int glowEnd;
    private int rightLineVelX;
    private int rightLineX;
    private int rightBarTop;
    private int rightLineXMin;
    private int rightBarMiddle;
    private int rightLineXHome;
    private int rightBarBottom;

    public Carousel(int x, int y, int width, int height, int itemHeight) {
        this.items = new Vector();
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.itemHeight = itemHeight;
        this.glowStart = 0xffff0000;
        this.lineVelX = 1;
        this.lineX = x + 1;
        this.barTop = y + itemHeight / 3;
        this.lineXEnd = this.lineX + 5;
        this.barMiddle = this.barTop + itemHeight / 6;
        this.lineXStart = this.lineX;
        this.barBottom = this.barTop + itemHeight / 3;
        this.glowEnd = 0xffff0000;
        this.rightLineVelX = -1;
        this.rightLineX = x + width - 2;
        this.rightBarTop = y + itemHeight / 3;
        this.rightLineXMin = this.rightLineX - 5;
        this.rightBarMiddle = this.barTop + itemHeight / 6;
        this.rightLineXHome = this.rightLineX;
        this.rightBarBottom = this.barTop + itemHeight / 3;
    }

    public void addItem(String label, int elementId) {
        Carousel.CarouselItem item = new Carousel.CarouselItem(label, elementId);
        this.items.addElement(item);
        this.selectedIndex = this.items.indexOf(item);
        ++this.itemCount;
    }

    public void removeLastItem() {
        --this.itemCount;
        this.items.removeElementAt(this.itemCount);
        this.setSelectedIndex(this.selectedIndex);
    }

    public void clearItems() {
        this.items.removeAllElements();
        this.itemCount = 0;
    }

    public void setItemTextById(int elementId, String text) {
        Carousel.CarouselItem item = null;

        for (Enumeration e = this.items.elements(); e.hasMoreElements();) {
            item = (Carousel.CarouselItem) e.nextElement();
            if (item.id == elementId) {
                item.text = text;
                this.items.setElementAt(item, this.items.indexOf(item));
            }
        }

    }

    public void setSelectedIndex(int i) {
        if (i >= 0 && i < this.itemCount) {
            this.selectedIndex = i;
        } else if (i < 0) {
            this.selectedIndex = 0;
        } else if (i >= this.itemCount) {
            this.selectedIndex = this.itemCount - 1;
        }

    }

    public int getSelectedId() {
        return ((Carousel.CarouselItem) this.items.elementAt(this.selectedIndex)).id;
    }

    public void selectNext() {
        ++this.selectedIndex;
        if (this.selectedIndex >= this.itemCount) {
            this.selectedIndex = 0;
        }

    }

    public void selectPrevious() {
        --this.selectedIndex;
        if (this.selectedIndex < 0) {
            this.selectedIndex = this.itemCount - 1;
        }

    }

    public void draw(Graphics g) {
        Carousel.CarouselItem item = null;
        int indexPrev = this.selectedIndex - 1;
        int indexNext = this.selectedIndex + 1;
        if (indexPrev < 0) {
            indexPrev = this.itemCount - 1;
        }

        if (indexNext >= this.itemCount) {
            indexNext = 0;
        }

        if (this.showPrevious) {
            item = (Carousel.CarouselItem) this.items.elementAt(indexPrev);
            g.setColor(this.dimColor);
            g.setFont(dimFont);
            g.drawString(item.text, this.x + this.width / 2, this.y, 33);
        }

        item = (Carousel.CarouselItem) this.items.elementAt(this.selectedIndex);
        g.setColor(this.selectedColor);
        g.setFont(selectedFont);
        g.drawString(item.text, this.x + this.width / 2,
                this.y + this.itemHeight / 2 + 4, 65);
        if (this.showNext) {
            item = (Carousel.CarouselItem) this.items.elementAt(indexNext);
            g.setColor(this.dimColor);
            g.setFont(dimFont);
            g.drawString(item.text, this.x + this.width / 2, this.y
                    + this.itemHeight, 17);
        }

        int offset = 0;

        for (int i = this.lineX; i <= this.lineXEnd; ++i) {
            g.drawLine(i, this.barTop + offset, i, this.barBottom - offset);
            ++offset;
        }

        offset = 0;

        for (int i = this.rightLineX; i >= this.rightLineXMin; --i) {
            g.drawLine(i, this.rightBarTop + offset, i, this.rightBarBottom
                    - offset);
            ++offset;
        }

    }

    public void animate() {
        int lineXTmp = this.lineX + this.lineVelX;
        if (lineXTmp > this.x + 4) {
            this.lineVelX = -1;
        } else if (lineXTmp < this.x + 1) {
            this.lineVelX = 1;
        }

        this.glowStart = 0xffff0000;
        this.lineX = lineXTmp;
        this.lineXEnd = lineXTmp + 5;
        this.lineXStart = this.lineX;
        lineXTmp = this.rightLineX + this.rightLineVelX;
        if (lineXTmp > this.x + this.width - 2) {
            this.rightLineVelX = -1;
        } else if (lineXTmp < this.x + this.width - 5) {
            this.rightLineVelX = 1;
        }

        this.glowEnd = 0xffff0000;
        this.rightLineX = lineXTmp;
        this.rightLineXMin = this.rightLineX - 5;
        this.rightLineXHome = this.rightLineX;
    }

    private class CarouselItem {
        public String text;
        public int id;

        public CarouselItem(String text, int id) {
            this.text = text;
            this.id = id;
        }
    }
}
