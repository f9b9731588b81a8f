package app.effects;

import javax.microedition.lcdui.Graphics;

public class ParticleEmitter {
    public final int baseSize = 8;
    final int maxParticles = 500;
    final int KIND_LINE = 1;
    final int KIND_POINT = 2;
    final int KIND_SPARK = 3;
    final int KIND_DOT = 4;
    final int KIND_CROSS = 5;
    public boolean running = true;
    public int gravity = 50;
    private NodeList particles = new NodeList();
    private int originX = 0;
    private int originY = 0;
    private int areaWidth = 0;
    private int areaHeight = 0;
    private int count = 0;

    public int getCount() {
        return count;
    }

    public ParticleEmitter(int x, int y, int width, int height) {
        originX = x << 8;
        originY = y << 8;
        areaWidth = width << 8;
        areaHeight = height << 8;
    }

    public void emitSparks(int x, int y, int angle, int count, int color) {
        int particleCount = count / 2;
        int speed = 3000 / 4;
        int spread = 100 / 4;

        for (int i = 0; i < particleCount; i++) {
            Particle child = new Particle();
            child.x = x;
            child.y = y;
            int cAngle = angle + (MathUtil.randomBelow(spread) - spread / 2);
            child.vx = MathUtil.fixedMul(speed, MathUtil.cosFixed(cAngle));
            child.vy = MathUtil.fixedMul(speed, MathUtil.sinFixed(cAngle));
            child.jitterX = MathUtil.randomBelow(baseSize / 4) << 8;
            child.jitterY = MathUtil.randomBelow(baseSize / 4) << 8;
            child.life = 5 + MathUtil.randomBelow(5);
            child.color = color;
            child.kind = KIND_POINT;
            child.useGravity = true;
            try {
                particles.addFirst(child);
                this.count++;
            } catch (Exception e) {}
        }
    }

    public void emitBurst(int x, int y, int angle, int count, int color) {
        int particleCount = count / 2;
        int speed = 3000 / 4;
        int spread = 100 / 4;
        int spreadX = (count >> 2) << 8;
        int spreadY = (count >> 4) << 8;

        for (int i = 0; i < particleCount; i++) {
            Particle child = new Particle();
            child.x = x + (MathUtil.randomBelow(spreadX) - spreadX / 2);
            child.y = y + (MathUtil.randomBelow(spreadY) - spreadY / 2);
            int cAngle = angle + (MathUtil.randomBelow(spread) - spread / 2);
            child.vx = MathUtil.fixedMul(speed, MathUtil.cosFixed(cAngle));
            child.vy = MathUtil.fixedMul(speed, MathUtil.sinFixed(cAngle));
            child.jitterX = 0;
            child.jitterY = 0;
            child.color = color;
            child.life = 50 + MathUtil.randomBelow(5);
            child.kind = KIND_CROSS;
            child.useGravity = true;
            try {
                particles.addFirst(child);
                this.count++;
            } catch (Exception e) {}
        }
    }

    public void emitPulse(int x, int y, int count) {
        Particle child = new Particle();
        child.color = 0xFFFFFF;
        child.x = x;
        child.y = y;
        child.kind = KIND_DOT;
        child.useGravity = true;
        child.vx = 50;
        child.vy = 300;
        child.jitterX = 50;
        child.jitterY = 300;
        child.jitterRange = 200;
        child.reroll = true;
        child.life = -1;
        try {
            particles.addFirst(child);
            this.count++;
        } catch (Exception e) {}
    }

    public void emitStream(int x, int y, int count) {
        int particleCount = 2 * count;
        int speed = 3000 / 4;
        int radius = 200;

        int color;
        int colorRoll = MathUtil.randomBelow(10 + 1);
        switch (colorRoll) {
        case 1:
            color = 0x0077FF;
            break;
        case 2:
            color = 0x777777;
            break;
        case 3:
            color = 0x00FF00;
            break;
        case 4:
            color = 0xBBBBBB;
            break;
        case 5:
            color = 0xFF00FF;
            break;
        case 6:
            color = 0xFF7700;
            break;
        case 7:
            color = 0xFF7777;
            break;
        case 8:
            color = 0xFF0000;
            break;
        case 9:
            color = 0xFFFFFF;
            break;
        case 10:
            color = 0xFFFF00;
            break;
        default:
            color = 0x0000FF;
            break;
        }
        int kind = KIND_LINE;

        int behaviorRoll = MathUtil.randomBelow(1 + 1);
        for (int i = 0; i < particleCount; i++) {
            Particle child = new Particle();
            child.x = x;
            child.y = y;
            child.prevX = child.x;
            child.prevY = child.y;
            switch (behaviorRoll) {
            case 0: {
                int angle = MathUtil.randomBelow(359);
                child.vx = MathUtil.fixedMul(MathUtil.fixedMul(radius,
                        MathUtil.cosFixed(angle)), speed);
                child.vy = MathUtil.fixedMul(MathUtil.fixedMul(radius,
                        MathUtil.sinFixed(angle)), speed);
                break;
            }
            case 1:
                child.vx = MathUtil.randomBelow(radius << 1) - radius;
                child.vy = MathUtil.randomBelow(radius << 1) - radius;
                break;
            }
            child.jitterX = MathUtil.randomBelow(radius >> 2);
            child.jitterY = MathUtil.randomBelow(radius >> 2);
            child.jitterRange = radius / 4;
            child.color = color;
            child.life = 20 + MathUtil.randomBelow(35);
            child.kind = kind;
            child.useGravity = true;
            child.reroll = true;
            try {
                particles.addFirst(child);
                this.count++;
            } catch (Exception e) {}
        }
    }

    public void updateAll() {
        Particle child = null;
        if (!this.particles.isEmpty()) {
            try {
                child = (Particle) this.particles.first();
                Particle next = null;
                while (child != null) {
                    if (this.running) {
                        child.move(gravity, this.running);
                    } else {
                        child.tick();
                    }
                    boolean outOfBounds = (child.life < 0)
                            && ((child.x > originX + areaWidth)
                                    || (child.x < originX)
                                    || (child.y > originY + areaHeight) || (child.y < originY));
                    if (outOfBounds) {
                        child.life = 0;
                    }
                    next = child;
                    child = (Particle) this.particles.next(child);
                    if (next.life == 0) {
                        this.particles.remove(next);
                        this.count--;
                    }
                }
            } catch (Exception e) {}
        }
    }

    public void drawAll(Graphics g) {
        Particle child = null;
        int right = originX + areaWidth;
        int bottom = originY + areaHeight;
        if (!this.particles.isEmpty()) {
            try {
                child = (Particle) this.particles.first();
                while (child != null) {
                    if ((child.x < right) && (child.x > originX)
                            && (child.y < bottom) && (child.y > originY)) {
                        child.draw(g);
                    }
                    child = (Particle) this.particles.next(child);
                }
            } catch (Exception e) {}
        }
    }

    private class Particle extends ListNode {
        int x;
        int y;
        int vx;
        int vy;
        int jitterX;
        int jitterY;
        int jitterRange;
        int prevX;
        int prevY;
        int color;
        long life;
        int kind;
        boolean useGravity;
        boolean reroll;

        public Particle() {

        }

        public void draw(Graphics g) {
            if (this.life == 0) {
                return;
            }
            g.setColor(this.color);
            switch (this.kind) {
            case KIND_LINE:
                g.drawLine(this.x >> 8, this.y >> 8, this.prevX >> 8,
                        this.prevY >> 8);
                break;
            case KIND_POINT:
                g.drawLine(this.x >> 8, this.y >> 8, this.x >> 8, this.y >> 8);
                break;
            case KIND_DOT:
                g.drawLine(this.x >> 8, this.y >> 8, this.x >> 8, this.y >> 8);
                break;
            case KIND_CROSS:
                g.drawLine(this.x >> 8, this.y >> 8, this.x >> 8, this.y >> 8);
                break;
            }
        }

        public void tick() {
            this.move(0, false);
        }

        public void move(int gravity, boolean applyGravity) {
            if (this.life == 0) {
                return;
            }
            this.prevX = this.x;
            this.prevY = this.y;
            this.x += this.vx;
            this.y += this.vy;
            if (this.jitterX > 0) {
                this.x += MathUtil.randomBelow(this.jitterX << 1) - this.jitterX;
            }
            if (this.jitterY > 0) {
                this.y += MathUtil.randomBelow(this.jitterY << 1) - this.jitterY;
            }
            if (this.reroll) {
                this.jitterX = MathUtil.randomBelow(this.jitterRange);
                this.jitterY = MathUtil.randomBelow(this.jitterRange);
            }
            if (applyGravity && this.useGravity) {
                this.vy += gravity;
            }
            if (this.life > 0) {
                this.life--;
            }
        }
    }
}
