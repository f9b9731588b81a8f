/*
 * Runs a full-screen high-score screen. A Carousel menu leads to sub-screens that show or edit a
 * numeric user and code, upload the stored score figures, show information, or report the upload
 * result. The int field screen picks what paint draws and how keyPressed reacts. keyPressed runs
 * on the event thread and changes screen, while the thread started by startSession steps the menu
 * animation and redraws about every FRAME_DELAY ms until stopSession clears runner. An upload
 * happens inside keyPressed itself: the figures given to startSession go through
 * RmsStorage.buildSignedRequest and MathUtil.httpGet, and the reply picks the success, error or
 * timeout screen.
 */
package app.effects;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HiScoreCanvas extends FullCanvas implements Runnable
{

	/**
	 * Every branch of the constructor's switch assigns this, so it is set once construction ends.
	 */
	private Carousel menu;
	private static final Font font = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Target length of one frame of the run loop, in milliseconds.
	 */
	static final int FRAME_DELAY = 100;

	/**
	 * Values held by screen. MODE_MENU must stay 0, because paint tests screen != 0 rather than
	 * comparing with the constant.
	 */
	static final byte MODE_MENU = 0;
	static final byte MODE_VIEW = 1;
	static final byte MODE_CHANGE = 2;
	static final byte MODE_UPLOADING = 3;
	static final byte MODE_INFO = 4;
	static final byte MODE_SUCCESS = 5;
	static final byte MODE_ERROR = 6;
	static final byte MODE_TIMEOUT = 7;

	static final byte STYLE_DEFAULT = 0;
	static final byte STYLE_ALT = 1;

	/**
	 * Entry limits for the change screen, also passed as pad widths when uploading. A user
	 * reaching 8 digits moves the focus to the code, and the code stops at 4 digits.
	 */
	public static final int USER_LENGTH = 8;
	public static final int CODE_LENGTH = 4;
	public static final int FIELD_USER = 0;
	public static final int FIELD_CODE = 1;
	public static final int FIELD_SUBMIT = 2;

	/**
	 * run compares its own thread with this field on every frame, and stopSession clears it from
	 * another thread. Being volatile makes that change visible to the loop.
	 */
	private volatile Thread runner = null;
	private Callback listener = null;
	private Image background = null;
	/**
	 * One of the MODE_* values. It is written by keyPressed and read by paint and keyPressed.
	 */
	private int screen = 0;

	/**
	 * Layout variant chosen at construction: 1 is STYLE_ALT, 2 is the large layout, and any other
	 * value takes the default branch.
	 */
	private int variant = 0;

	/**
	 * FIELD_USER or FIELD_CODE. It decides which string digit and # keys edit on the change
	 * screen, and which line paint highlights.
	 */
	private int selectedField = 0;
	public String user = "";
	public String code = "";
	private String gameId = "";
	private String secret = "";
	/**
	 * Score figures stored by startSession. They stay empty until then and are passed unchanged
	 * into the signed upload request.
	 */
	private String highScore = "";
	private String highestLevel = "";
	private String lowestScore = "";
	private String entryCount = "";

	/**
	 * Corners of a rectangle covering the whole screen, filled in by the constructor and shaded by
	 * paint behind the sub-screen text.
	 */
	private int[] polyX =
	{ 0, 0, 0, 0 };
	private int[] polyY =
	{ 0, 0, 0, 0 };

	/**
	 * Layout values set per variant in the constructor. lineStartY is where each sub-screen's text
	 * starts, and infoX/infoY place the user and code lines.
	 */
	private int panelWidth;
	private int panelHeight;
	private int lineStartY;
	/**
	 * Running y cursor for the stacked text lines. paint resets it every frame, because each case
	 * advances it by lineHeight.
	 */
	private int lineY;
	private int lineHeight;
	private int infoY;
	private int infoX;

	/**
	 * Computed once from getWidth() when the field initialisers run, before the constructor body,
	 * so later size changes do not move it.
	 */
	private int centerX = getWidth() / 2;

	private String lastMessage;
	/**
	 * Raw reply from the upload request, or a text naming the exception class if the request
	 * threw.
	 */
	private String responseText;

	/**
	 * Clamps the panel to the variant's size and places the carousel relative to the screen
	 * centre. For example, on a 240-pixel-wide screen with STYLE_ALT, panelWidth is capped at 128
	 * and the carousel's x is 120 - 64 = 56.
	 */
	public HiScoreCanvas(Callback listener, String userName, String userCode,
			String appId, String appKey, Image background, int variant)
	{
		this.listener = listener;
		this.background = background;
		this.variant = variant; // 0=small, 1=alt, 2=large

		user = userName;
		code = userCode;
		gameId = appId;
		secret = appKey;

		switch (variant)
		{
		case STYLE_ALT:
			// SPECIAL
			panelWidth =
					getWidth() > 128 ? 128
							: getWidth();
			panelHeight =
					getHeight() > 128 ? 128
							: getHeight();
			menu = new Carousel(getWidth() / 2
					- 64, 60,
					panelWidth, panelHeight - 34, 30);
			menu.showPrevious = true;

			lineStartY = 40;
			lineY = lineStartY;
			lineHeight = 10;
			infoY = 78;

			infoX = centerX - 48;
			break;
		case 2:
			// LARGE
			panelWidth =
					getWidth() > 176 ? 176
							: getWidth();
			panelHeight =
					getHeight() > 208 ? 208
							: getHeight();
			menu = new Carousel(getWidth() / 2
					- 70, 100,
					panelWidth - 36, panelHeight - 34, 30);
			menu.showPrevious = true;

			lineStartY = 50;
			lineY = lineStartY;
			lineHeight = 14;
			infoY = 95;

			infoX = centerX - 48;
			break;
		case STYLE_DEFAULT:
		default:
			// SMALL
			panelWidth =
					getWidth() > 96 ? 96
							: getWidth();
			panelHeight =
					getHeight() > 65 ? 65
							: getHeight();
			menu = new Carousel(getWidth() / 2
					- 48, 26, panelWidth,
					panelHeight - 34, 40);
			menu.showPrevious = false;

			lineStartY = 2;
			lineY = lineStartY;
			lineHeight = 10;
			infoY = 43;

			infoX = centerX - 48;
			break;
		}

		// The ids given here, 1 to 5, are what keyPressed switches on when an item is activated,
		// so changing them requires changing that switch.
		menu.addItem("View", 1);
		menu.addItem("Change", 2);
		menu.addItem("Upload", 3);
		menu.addItem("Information", 4);
		menu.addItem("Return", 5);
		menu.dimColor = 0xC09070;
		menu.selectedColor = 0x502000;
		menu.bgColor = 0x66000000;
		menu.setSelectedIndex(0);

		// Corners go clockwise from the top left: (0,0), (w,0), (w,h), (0,h).
		polyX[0] = 0;
		polyX[1] = getWidth();
		polyX[2] = polyX[1];
		polyX[3] = 0;
		polyY[0] = 0;
		polyY[1] = 0;
		polyY[2] = getHeight();
		polyY[3] = getHeight();
	}

	/**
	 * Every frame fills the whole screen and draws the optional background image centred at the
	 * top. It then draws either the carousel, when screen is 0, or the text of the current
	 * sub-screen.
	 */
	public void paint(Graphics g)
	{
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		// background
		if (variant == 2)
		{
			g.setColor(0xE0B090);
		} else
		{
			g.setColor(0xF0C0A0);
		}
		g.fillRect(0, 0, getWidth(), getHeight());

		if (background != null)
		{
			g.drawImage(background, centerX, 0, Graphics.HCENTER
					| Graphics.TOP);
		}

		// panel

		lineY = lineStartY;

		if (screen != 0)
		{
			if (variant != 2)
			{
				// DirectGraphics takes an ARGB colour, so the 0xAA alpha lays a translucent shade
				// over the background. The large variant skips this shade and instead uses the
				// darker base fill chosen above.
				dg.fillPolygon(polyX, 0, polyY, 0, 4, 0xAAB08060);
			}

			// screen specific code
			g.setFont(font);
			switch (screen)
			{
			case MODE_VIEW: // view settings
				g.setColor(0x000000);
				g.drawString("These are your", centerX, lineY,
						Graphics.HCENTER | Graphics.TOP);
				lineY += lineHeight;
				g.drawString("current scores.example", centerX, lineY,
						Graphics.HCENTER | Graphics.TOP);
				lineY += lineHeight;
				g.drawString("settings", centerX, lineY, Graphics.HCENTER
						| Graphics.TOP);

				g.setColor(0xFFFFFF);

				// The user and code lines sit at the fixed infoX/infoY position rather than
				// following lineY.
				g.drawString("User: " + user, infoX, infoY, Graphics.LEFT
						| Graphics.TOP);
				g.drawString("Code: " + code, infoX, infoY + lineHeight,
						Graphics.LEFT | Graphics.TOP);
				break;
			case MODE_CHANGE: // change settings
				g.setColor(0x000000);
				g.drawString("Use the number", centerX, lineY,
						Graphics.HCENTER | Graphics.TOP);
				lineY += lineHeight;
				g.drawString("keys to enter", centerX, lineY,
						Graphics.HCENTER | Graphics.TOP);
				lineY += lineHeight;
				g.drawString("* to confirm", centerX, lineY, Graphics.HCENTER
						| Graphics.TOP);

				// The field being edited is drawn white and the other grey, so the user can see
				// where digits will go.
				if (selectedField == FIELD_USER)
				{
					g.setColor(0xFFFFFF);
				} else
				{
					g.setColor(0xBBBBBB);
				}
				g.drawString("User: " + user, infoX, infoY, Graphics.LEFT
						| Graphics.TOP);

				if (selectedField == FIELD_CODE)
				{
					g.setColor(0xFFFFFF);
				} else
				{
					g.setColor(0xBBBBBB);
				}
				g.drawString("Code: " + code, infoX, infoY + lineHeight,
						Graphics.LEFT | Graphics.TOP);
				break;
			case MODE_UPLOADING: // working
				g.setColor(0xF0F0F0);
				// Skips two line heights so these two lines sit lower on the panel.
				lineY += lineHeight * 2;
				g.drawString("Communicating", centerX, lineY,
						Graphics.HCENTER | Graphics.TOP);
				lineY += lineHeight;
				g.drawString("with scores.example", centerX, lineY,
						Graphics.HCENTER | Graphics.TOP);
				break;
			case MODE_INFO: // about
				g.setColor(0x000000);
				g.drawString("For more info on", centerX, lineY,
						Graphics.HCENTER | Graphics.TOP);
				lineY += lineHeight;
				g.drawString("our online high", centerX, lineY,
						Graphics.HCENTER | Graphics.TOP);
				lineY += lineHeight;
				g.drawString("score system visit", centerX, lineY,
						Graphics.HCENTER | Graphics.TOP);
				lineY += lineHeight;
				g.drawString("http://scores.example", centerX, lineY,
						Graphics.HCENTER | Graphics.TOP);
				lineY += lineHeight;
				g.drawString("/highscore", centerX, lineY, Graphics.HCENTER
						| Graphics.TOP);
				break;
			case MODE_SUCCESS: // success
				g.setColor(0xF0F0F0);
				lineY += lineHeight * 2;
				g.drawString("Your highest score", centerX, lineY,
						Graphics.HCENTER | Graphics.TOP);
				lineY += lineHeight;
				g.drawString("has been uploaded!", centerX, lineY,
						Graphics.HCENTER | Graphics.TOP);
				break;
			case MODE_ERROR: // error
				g.setColor(0xF0F0F0);
				g.drawString("There has been", centerX, lineY, Graphics.HCENTER
						| Graphics.TOP);
				lineY += lineHeight;
				g.drawString("an error while", centerX, lineY, Graphics.HCENTER
						| Graphics.TOP);
				lineY += lineHeight;
				g.drawString("uploading your", centerX, lineY, Graphics.HCENTER
						| Graphics.TOP);
				lineY += lineHeight;
				g.drawString("score.", centerX, lineY, Graphics.HCENTER
						| Graphics.TOP);
				break;
			case MODE_TIMEOUT: // time-out
				g.setColor(0xF0F0F0);
				g.drawString("A timeout occurred", centerX, lineY,
						Graphics.HCENTER | Graphics.TOP);
				lineY += lineHeight;
				g.drawString("while connecting", centerX, lineY,
						Graphics.HCENTER | Graphics.TOP);
				lineY += lineHeight;
				g.drawString("to uploading", centerX, lineY, Graphics.HCENTER
						| Graphics.TOP);
				lineY += lineHeight;
				g.drawString("your score.", centerX, lineY, Graphics.HCENTER
						| Graphics.TOP);
				break;
			}

		} else
		{
			// menu goes here
			g.setFont(font);
			menu.draw(g);
		}

	}

	/**
	 * Called once per frame from run to advance the carousel's animation.
	 */
	public void updateMenu()
	{
		if (menu != null)
		{
			menu.animate();
		}
	}

	/**
	 * Dispatches on the current screen. Only the menu and change screens look at which key was
	 * pressed; the view, info and result screens go back to the menu on any key, and the uploading
	 * screen ignores keys.
	 */
	protected void keyPressed(int keyCode)
	{
		int gameAction = getGameAction(keyCode);
		switch (screen)
		{
		case MODE_MENU:
			if (gameAction == Canvas.UP)
			{
				if (menu != null)
				{
					menu.selectPrevious();
				}
			} else if (gameAction == Canvas.DOWN)
			{
				if (menu != null)
				{
					menu.selectNext();
				}
			} else if (gameAction == Canvas.FIRE || keyCode == -6
					|| keyCode == -7 || keyCode == -3
					|| keyCode == -4 || gameAction == Canvas.LEFT
					|| gameAction == Canvas.RIGHT)
			{
				// Reached on FIRE, LEFT, RIGHT or the raw key codes -6, -7, -3 and -4. The id of
				// the selected carousel item chooses what happens.
				switch (menu.getSelectedId())
				{
				case 1:
					screen = MODE_VIEW; // view
					break;
				case 2:
					screen = MODE_CHANGE; // change
					// Opening the change screen clears both values, so the user always types them
					// afresh from the first digit.
					user = ""; // reset
					code = ""; // reset
					selectedField = FIELD_USER;
					break;
				case 3:
					screen = MODE_UPLOADING; // upload
					// Forces the "Communicating" frame onto the screen before the blocking upload
					// below runs on this same event thread.
					repaint();
					serviceRepaints();
					// An empty user or code skips the request and goes straight to the error
					// screen.
					if (user.length() >= 1 && code.length() >= 1)
					{
						try
						{
							String platform = "Unknown";
							if (System.getProperty("microedition.platform") != null)
							{
								platform = System
										.getProperty("microedition.platform");
							}

							// version no.

							String version = "";
							// Integer.valueOf drops any leading zeros before padding. A
							// non-numeric value throws, and the catch below turns that into the
							// timeout screen.
							String data = "";

							// pad the user number to 8 digits
							String paddedUser =
									GraphicsUtil.padNumber(Integer.valueOf(user)
											.intValue(), USER_LENGTH);
							// pad the code to 4 digits
							String paddedCode =
									GraphicsUtil.padNumber(Integer.valueOf(code)
											.intValue(), CODE_LENGTH);

							// transmit and receive the information
							data =
									RmsStorage.buildSignedRequest(gameId,
											secret, version, paddedUser, paddedCode,
											highScore, highestLevel,
											lowestScore, entryCount);

							// This call blocks until the server answers. Only the exact reply
							// "1000" counts as success; a null reply throws inside the try and
							// also ends on the timeout screen.
							responseText =
									MathUtil.httpGet(data, platform,
											MathUtil.UPLOAD_URL);

							if (responseText.compareTo("1000") == 0)
							{
								screen = MODE_SUCCESS; // ok
							} else
							{
								screen = MODE_ERROR; // error
							}
						} catch (Exception ex)
						{
							// Any exception, not only a network timeout, leads to MODE_TIMEOUT.
							responseText =
									"Exception! " + ex.getClass().toString();
							System.out.println("Exception occurred: "
									+ responseText);
							screen = MODE_TIMEOUT; // timeout
						}
					} else
					{
						screen = MODE_ERROR; // error
					}

					break;
				case 4:
					screen = MODE_INFO; // info about hiscores
					break;
				// Return hands control to the listener. screen stays MODE_MENU.
				case 5:
					// quit
					listener.onCancel();
					break;
				}

			}
			break;
		case MODE_VIEW:
			screen = MODE_MENU; // menu
			break;
		case MODE_CHANGE:
			System.out.println("Keycode = " + keyCode);
			// KEY_NUM0 to KEY_NUM9 are the character codes of '0' to '9', so casting keyCode to
			// char appends that digit.
			if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
			{
				if (selectedField == FIELD_USER)
				{
					user = user + (char) keyCode;
					// After the eighth digit the focus moves to the code, so further digits go
					// there; # cannot shorten the user once the focus has moved.
					if (user.length() == USER_LENGTH)
					{
						selectedField = FIELD_CODE;
					}
				} else
				{
					if (code.length() < CODE_LENGTH)
					{
						code = code + (char) keyCode;
					}
				}
			} else if (keyCode == Canvas.KEY_STAR)
			{
				// * first moves from user to code, and a second * returns to the menu, keeping
				// whatever was typed.
				if (selectedField == FIELD_USER)
				{
					selectedField = FIELD_CODE;
				} else
				{
					screen = MODE_MENU; // menu
				}
			} else if (keyCode == Canvas.KEY_POUND)
			{
				// # deletes the last character of the focused field. On an empty field it leaves
				// it empty.
				if (selectedField == FIELD_USER)
				{
					if (user.length() > 1)
					{
						user = user.substring(0, user.length() - 1);
					} else
					{
						user = "";
					}
				} else
				{
					if (code.length() > 1)
					{
						code = code.substring(0, code.length() - 1);
					} else
					{
						code = "";
					}
				}
			}
			break;
		// The upload runs to completion inside the same keyPressed call, so this state is seldom
		// seen here.
		case MODE_UPLOADING:
			break;
		case MODE_INFO:
			screen = MODE_MENU; // menu
			break;
		case MODE_SUCCESS:
		case MODE_ERROR:
		case MODE_TIMEOUT:
			if (menu != null)
			{
				menu.setSelectedIndex(5);
			}
			screen = MODE_MENU; // menu
			break;
		}
	}

	/**
	 * Releases and auto-repeat are ignored, so holding a key enters a digit only once.
	 */
	protected void keyReleased(int keyCode)
	{
	}

	protected void keyRepeated(int keyCode)
	{
	}

	/**
	 * Frame loop. It ends when runner no longer refers to this thread, or when the thread is
	 * interrupted during its wait.
	 */
	public void run()
	{
		Thread mainThread = Thread.currentThread();
		try
		{
			while (mainThread == runner)
			{
				// Each frame's work is timed so the wait tops it up to FRAME_DELAY. For example,
				// 30 ms of work leads to a 70 ms wait, while 100 ms or more only yields.
				long ticks = System.currentTimeMillis();
				updateMenu();

				// Skips drawing while another Displayable is current, but the menu keeps
				// animating.
				if (isShown())
				{
					repaint();
					serviceRepaints();
				}

				long passed = System.currentTimeMillis() - ticks;
				if (passed < FRAME_DELAY)
				{
					synchronized (this)
					{
						// Waits on this object's monitor, which startSession and stopSession also
						// lock. Nothing calls notify, so the wait always runs its full time.
						this.wait(FRAME_DELAY - passed);
					}
				} else
				{
					Thread.yield();
				}
			}
		} catch (InterruptedException ex)
		{
			// do nothing
		}
	}

	/**
	 * Stores the figures that an upload will send and starts a fresh frame thread. If called
	 * again, the new thread replaces runner and the previous one leaves its loop at its next
	 * check.
	 */
	public synchronized void startSession(String highScore, String highestLevel,
			String entryCount, String lowestScore)
	{
		this.highScore = highScore;
		this.highestLevel = highestLevel;
		this.entryCount = entryCount;
		this.lowestScore = lowestScore;
		runner = new Thread(this);
		runner.start();
	}

	/**
	 * The running thread notices the cleared runner only after its current wait, so the loop can
	 * keep going for up to FRAME_DELAY ms.
	 */
	public synchronized void stopSession()
	{
		runner = null;
	}
}
