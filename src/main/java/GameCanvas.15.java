import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    public int cursorTimer;
    public int[] angles = new int[6];
    public boolean hasTimers = false;
    private boolean initialized = false;
    private Image backImage = null;
    private Image backBuffer = null;
    protected static final Font smallFont = Font.getFont(0, 0, 0);
    static Image[] faceImages = new Image[4];
    int dialogY = -176;
    static int fontHeight = smallFont.getHeight();
    
    private Random random = new Random();
    int healthFrame = 0;

    protected long startMillis;

    public String[] levelNames;
    public int chapterId;

    public int lineScroll = 0;
    public boolean busy = false;
    public int frameCount2 = 0;
    public int idleTicks = 0;
    public static final String[] enemyNames = { "\u5965\u53e4\u65af", "\u5e73\u6c11", "\u96f7\u5fb7", "\u53cd\u53db\u519b" };

    protected void markStartTime() {
        startMillis = System.currentTimeMillis();
    }

    public synchronized String readResourceText(String path) {
        // 开始读文件
        byte[] data = null;
        String text = "";
        try {
            InputStream stream = getClass().getResourceAsStream(path);
            data = new byte[3300];
            // Only the first 3300 bytes are read and decoded as UTF-8, and any exception leaves
            // the result as the empty string.
            stream.read(data);
            stream.close();
            text = new String(data, "UTF-8");
        } catch (Exception e) {
        }
        return text;
    }

    public int[] effectTimes = new int[41];
    public int[] dialogSpeakers;
    public String[] dialogTexts;
    public int dialogIndex = 0;
    public int cursor2;

    public void resetDialog() {
        dialogIndex = 0;
        lineScroll = 0;
        cursor2 = 0;
        loadDialogText();
        startSlide((smallFont.getHeight() + 1 << 1) + 46);
    }

    public void loadDialogText() {
        try {
            String text = readResourceText("/start.txt");
            // Each chapter's section starts at the line holding "#" plus chapterId and ends at the
            // next "---"; a missing marker throws and is only printed.
            int start = text.indexOf(new StringBuffer().append("#").append(chapterId).toString());
            int dataStart = text.indexOf("\n", start) + 1;
            int dataEnd = text.indexOf("---", start);
            String content = text.substring(dataStart, dataEnd);
            System.gc();
            parseDialogs(content);
            System.gc();
        } catch (Exception e) {
            System.out.print(new StringBuffer().append("getDialog Error: ").append(e).toString());
        }
    }

    public static int findFactionIndex(String line, int index) {
        line = line.substring(index, line.indexOf("]"));
        for (int i = 0; i < enemyNames.length; i++) {
            if (line.equals(enemyNames[i]))
                return i;
        }
        // The index chooses both the face image and its side in drawDialog; -1 means no name
        // matched.
        return -1;
    }

    public void parseDialogs(String str) {
        int lineStart = 0;
        cursor2 = 0;
        dialogTexts = null;
        dialogSpeakers = null;
        dialogTexts = new String[10];
        dialogSpeakers = new int[10];
        // One dialog per line; each line must end with a newline, and the speaker name sits
        // between '[' and ']'. At most 10 lines fit the arrays.
        while (lineStart < str.length() - 1) {
            // 读文件的哪一行
            int lineEnd = str.indexOf("\n", lineStart);
            dialogTexts[cursor2] = str.substring(lineStart, lineEnd).trim();
            lineStart = lineEnd;
            dialogSpeakers[cursor2] = findFactionIndex(dialogTexts[cursor2], dialogTexts[cursor2]
                    .indexOf("[") + 1);
            lineStart++;
            cursor2++;
        }
        updateWrappedLines();
        System.gc();
        
    }

    // Splits text into lines of at most maxWidth pixels (-1 for no limit); '[' is dropped,
    // ']' becomes a full-width colon, and each newline pads the result to a full page.
    public String[] wrapText(String text, int maxWidth, int pageSize) {
        String[] lines = new String[50];
        int lineCount = 0;

        char[] chars = text.toCharArray();
        // Sizes the buffer from the width; for 166 that gives 32 chars.
        char[] charBuffer = new char[maxWidth / 6 + 5];

        int charIndex = 0;
        int lineWidth = 0;

        for (int i = 0; i < chars.length; i++) {
            int charWidth = 12;

            if (chars[i] == '[')
                continue;
            if (chars[i] == ']')
                chars[i] = 65306;
            // Every char counts as 12 px and a line breaks past maxWidth - 36, so width 166 allows
            // 130 px, i.e. 10 chars (the 11th would reach 132).
            if (chars[i] == '\n' || maxWidth != -1 && lineWidth + charWidth > maxWidth - 36) {
                lineWidth = 0;

                lines[lineCount++] = new String(charBuffer, 0, charIndex);
                charIndex = 0;

                if (chars[i] == '\n') {
                    // Pads to a multiple of pageSize so the next text starts on a fresh page, as
                    // drawDialog shows pageSize lines at a time.
                    while (lineCount % pageSize != 0) {
                        lines[lineCount++] = "";
                    }
                    continue;
                }
            }
            // Spaces at the start of a wrapped line are dropped, except a space that is the very
            // first char.
            if (chars[i] != 32 || lineWidth != 0 || i == 0) {
                lineWidth += charWidth;
                charBuffer[charIndex++] = chars[i];
            }
        }
        if (charIndex > 0 && (charIndex > 1 || charBuffer[0] != '.' || charBuffer[0] != 12290)) {
            lines[lineCount++] = new String(charBuffer, 0, charIndex);
        }

        String[] result = new String[lineCount];
        System.arraycopy(lines, 0, result, 0, lineCount);

        System.gc();
        return result;
    }

    public void updateWrappedLines() {
        this.levelNames = wrapText(this.dialogTexts[this.dialogIndex], 166, 2);
    }

    private void drawDialog(Graphics g) {
        // Addition binds before the shift: a font height of 12 gives (13 << 1) + 46 = 72, then 42
        // after the subtraction, so boxY = 208 - 12 - 42 = 154.
        int panelHeight = (smallFont.getHeight() + 1 << 1) + 46;
        panelHeight -= 30;
        int boxY = 208 - fontHeight - panelHeight;
        int offsetX = 0;

        drawPanel(g, dialogY, boxY, panelHeight);

        // Face and text are drawn only once the sliding panel has reached y 0.
        if (dialogY == offsetX) {
            int imageIndex = dialogSpeakers[dialogIndex];
            int yOffset = boxY - 50;
            g.drawImage(faceImages[imageIndex],
                    dialogSpeakers[dialogIndex] > 2 ? 23 : 126,
                    yOffset, 16 | 4);
            try {
              g.setColor(16777215);
              for (int i = lineScroll; (i < levelNames.length)
                      && (i < lineScroll + 2); i++) {
                  g.drawString(levelNames[i], 9, boxY + 9 + (i - lineScroll)
                          * smallFont.getHeight(), 16 | 4);
              }
          } catch (Exception e) {
              System.out.println(new StringBuffer().append("draw dialog error: ").append(e).toString());
          }
        }
    }
    public int frameCount;
    
    private void updateShake() {
        if (hasTimers) {
            // Remainders other than 0, 30 and 60 leave idleTicks unchanged.
            if (angles[0] % 90 == 0) {
                idleTicks = -5;
                return;
            }
            if (angles[0] % 90 == 60) {
                idleTicks = -4;
                return;
            } else if (angles[0] % 90 == 30) {
                idleTicks = -5;
                return;
            }
        }
    }
}
