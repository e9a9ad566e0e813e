/**
 * Holds the game's display strings in a table of string sets, with named index constants into it;
 * callers pass a constant to getText, which looks it up in the set chosen by textSetIndex. Only
 * set 0 is defined, with 65 entries at indexes 0 to 64, so every constant here falls inside it.
 */
public class TextTable {
    /**
     * Row of textTable used by getText; any value other than 0 makes every lookup throw
     * ArrayIndexOutOfBoundsException.
     */
    public static int textSetIndex = 0;
    public static int sessionIndex;
    public static final int textId1=1;
    public static final int textId2=2;
    public static final int textId3=3;
    public static final int textId4=4;
    public static final int textId12=12;
    public static final int TEXT_EASY_MODE=20;
    /**
     * Stage labels follow in order, so stage n is at 22 + n - 1, and stage 6 is at 27.
     */
    public static final int TEXT_LEVEL_1=22;
    public static final int TEXT_SOUND_ON=29;
      public static final int TEXT_SOUND_OFF=31;
      public static final int TEXT_RECORDS=33;
      public static final int TEXT_POINTS=34;
      public static final int textId35=35;
      public static final int TEXT_HELP=40;
      public static final int textId41=41;
      public static final int textId42=42;
      public static final int TEXT_TOTAL=43;
      public static final int textId50=50;
      public static final int textId51=51;
      public static final int TEXT_START=52;
      public static final int textId53=53;
      public static final int TEXT_STAGE_CLEAR=54;
      public static final int textId55=55;
      public static final int textId56=56;
      public static final int textId57=57;
      public static final int textId58=58;
      public static final int textId59=59;
      public static final int textId60=60;
      public static final int textId61=61;
      public static final int textId62=62;
      public static final int textId63=63;
      public static final int textId64=64;
  	/**
  	 * Entries are positional: empty strings fill unused slots so that later constants such as
  	 * TEXT_SOUND_OFF at 31 keep their indexes.
  	 */
  	public static final String[][] textTable = {
		{
			"",
			"",
			"",
			"更加强有力的敌人以崭新的面目等待您的到来！",
			"继续",
			"执行",
			"读取",
			"帮助",
			"纪录",
			"选项",
			"退出",
			"",
            "继续",
            "重新开始",
			"读取",
			"帮助",
			"纪录",
			"选项",
			"退出",
			"",
			"简易模式",
			"困难模式",
			"第1关",
			"第2关",
			"第3关",
			"第4关",
			"第5关",
			"第6关",
			"",
			"声音 开",
			"",
			"声音 关",

            "",
            "纪录",
			"分",
			"关于",
			"客服电话",
			"电子邮件",
			"公司主页",
            "示例工作室",
			"帮助",
			"游戏结束",
			"跳过",
			"合计",

			"分数",
			"生命",
			"杀敌",
			"第",
			"关",
			"成绩",
			"载入中...",
			"火焰",
			"开始",
			"闯关失败",
			"闯关成功",
			"变更",
			"返回",
			"选择",
			"执行",
			"菜单",
			"暂停",
			"标题",
			"下一关",
			"跳过",
			"下一页"


		}
	};

	/**
	 * Does no range check: TEXT_STAGE_CLEAR (54) returns textTable[0][54], while an id above 64 or
	 * below 0 throws.
	 */
	public static String getText(int textId) {
		return textTable[textSetIndex][textId];
	}
}
