import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameCanvas extends FullCanvas implements Runnable {
	
	/**
	 * The sprite slots tile one array with no gaps: part00 fills 0-46, part01 fills 47-88, and the
	 * swappable parts fill 89-104, 105-136, 137-165, 166-177 and 178-218. Each base plus its count
	 * equals the next base, so changing a count means moving every base after it.
	 */
	static int spriteBase = 89;
	static int spriteSlots = 130;
	static int frameCount = 0;
	static int frameBase = 47;
	static int effectSpriteBase = 89;
	static int blockSpriteBase = 105;
	static int bossRow = 137;
	static int bonusSpriteBase = 166;
	static int coinSpriteBase = 178;
	
	public int targetIndex;
	private static Player[] musicPlayers = new Player[5];
        public int currentLevel = 0;
        public static final int BUTTON_LEFT = 0x02;
        public boolean running = false;

        public int[] spriteType = new int[25];
        public int[] frameDelays = new int[25];
        public int[] flags2 = new int[41];
        public int[] effectY = new int[6];
        Image image;
        protected static final Font smallFont = Font.getFont(0, 0, 0);
	public final short[][] timeShow = new short[3][187];

        // per stage: once pauseTicks passes the end tick, play loops back to the reset tick and spawn index
        public final int[] stageEndTicks = {934, 980, 1050, 960, 1160, 1195};
	public final int[] stageResetTicks = {671, 710, 800, 700, 1040, 1002};
	public final int[] stageResetIndex = {61, 62, 60, 52, 55, 86};
        public final int[] stageFailTicks = {1900, 1870, 2020, 1820, 2240, 2350};

	public final int[] stageFailResetTicks = {1629, 1631, 1920, 1617, 2100, 2130};
	
	public final int[] stageFailIndex = {140, 140, 145, 119, 133, 175};


	public boolean unfoldDone = false;
	public boolean unfoldRequested  = false;
        public boolean resetRequested=false;
	public boolean releaseFlag=false;
	public int screenState = 2000;
        public int animFrame = 0;
    public int cursorX;
	public int lastKey;
	public boolean keyPending = false;
	public int counter = 0;
	public int idleTicks = 0;
	public boolean moving = false;
	public int crouch=0;
    public boolean jumping=false;
    public boolean attacking2=false;
	public boolean hazardActive = false;
	public int chapterId;
	public int stage;
	public int scrollOffset = 0;
	public  int score;
	public boolean inGame = false;
	public boolean paused = false;
	public boolean victory = false;
	public int turnCount = 0;
	public int frameCount2 = 0;
	public int cursor = 1;
	public int menuFocus = 1;
	public boolean dialogOpen;
        public boolean dialogShown=false;
	public int holdTicks = 0;
        public boolean fireReady=false;
	public boolean comboReady = false;
	public boolean flying = false;
	public int flyTimer;
	public int loopIndex;
	public int[] effectValues;
	public int levelIndex = 0;
	public int pauseTicks=0;
	public int cursorTimer;
    public int cmdTimer ;
	public int listPosition =0;
	public boolean busy = false;
        public boolean fadeOut=false;
    public Actor player=null;
    public Actor[] enemies=null;
    public Actor[] items=null;
	public int[] angles=new int[0x6];
    public boolean hasTimers=false;
	public boolean powerTwoOn=false;
	public int hazardSlot;
	public boolean autoPlay = false;
	public boolean arrowActive=false;
	
	public int spriteCount;
	public int scrollX;
   public int elapsed;
	public int lives;
	public  int scoreTens;
	public  int scoreUnits;
	public int bonus;
	public boolean easyMode = false;
	public boolean attackDone = false;
	public  int bossIndex;
	public int lastTick;
	public int playerX;
	public int playerY;
	public boolean attacking = false;
	public boolean menuActive = false;
	public boolean canMoveFlag   = false;
        public int comboCount;
        public boolean bossMode=false;
	public boolean flipped;
	public boolean selectMode=false;
        public int optionChoice;
        public byte[] flags=new byte[4];
        public int spawnCount;
	public final short[] offsetTable = {
	    -27, 12, 35, -35, 19, 27, -12, -4, 4, -19};
	private boolean initialized = false;
	private boolean gameOverShown = false;
	private boolean bossSpawned = false;
	protected Image[] sprites = new Image[spriteBase+spriteSlots];
        protected Image[] extraSprites = new Image[0x1b];
	public boolean hiddenByHide=false;
    private Image backImage=null;
    private Image backBuffer = null;
    private Image background=null;
    private Image eyeImage=null;
    private Image frameImage = null;
    private Image bgImage = null;
    int loadCount=0;
    static Image[] bannerImages=new Image[1];
    static Image[] digitImages=new Image[13];
    static Image[] faceImages=new Image[4];
    static Image bannerImage;
    static boolean exitToMenu = false;
    static boolean startGame = false;
    static int leftKeyIndex = -1;
    static int rightKeyIndex = -1;
    protected int hitCount;
    public boolean drawn = false;
    public int progress = 0;
    public String[] hintLines;
    public int animFrame2 = 0;
    int textWidth = smallFont.stringWidth("\u6c49");
    public static final int BACKGROUND_COLOR = 0xC0DDC0;
    int stripeShift=0;
    int stripeWidth=0;
    int stripeOffset=0;
    boolean escPressed=false;
    boolean menuKeyPressed=false;
    int dialogY = -0xb0;
    int introDelay=0;
    int introSlide=0;
    boolean dialogSlidingIn=false;
    boolean pendingClose=false;
    static int loadPercent=0;
    public int animTick = 0;
    public boolean actionStarted = false;
    public int actionTimer = 0;
    int cameraX;
    int wallY;
    private int stepSize = 15;
	private Random random = new Random();
	boolean loadingDone=false;
	boolean bossAlive = false; 
    private int introOffset = 0;

    // each entry in the pack is a 5-byte ASCII length followed by that many bytes of image data
    protected void loadImages(String path,Image[]images,int beginPos,int numberOfImg){
        byte[] lengthBuffer=new byte[5];
        try {
            InputStream inputstream=this.getClass().getResourceAsStream(path);
            int temp=numberOfImg;
            int index=beginPos;
            for (; 0<temp; temp--) {
                inputstream.read(lengthBuffer);
                // The header is read as decimal text, so the bytes "00123" give a 123-byte image.
                int numOfBytes=Integer.parseInt(new String(lengthBuffer));
                byte[]imgBuffer=new byte[numOfBytes];
                inputstream.read(imgBuffer);
                images[index]=Image.createImage(imgBuffer,0,numOfBytes);
                
                // On this screen progress is the share of the batch already done. The third image
                // of twelve (offset 2) gives 16, and this branch never reports 100 itself.
                if(screenState==0x89){
                    progress=((index-beginPos)*100)/numberOfImg;
                    repaint();
                    serviceRepaints();
                }else if(screenState<2)//startup loading
                {

                    loadCount++;
                    animTick++;
                    // Startup progress is measured against 141 images in total, so 70 loaded gives
                    // 49. The value is clamped so it cannot pass 100.
                    loadPercent=(loadCount*100)/(10*10+41);
                    if(loadPercent>99){
                        loadPercent=100;
                    }
                    repaint();
                    serviceRepaints();
                }
                index++;
            }
            inputstream.close();
            
        } catch (Exception ex) {
        }
    }

    public void loadPart(int percent) {
        // The whole swappable range 89-218 is cleared first, so only one part's images stay
        // referenced. Values other than 1-5 only clear it.
        for (int i=spriteBase; i<spriteBase+spriteSlots; i++) {
            sprites[i]=null;
        }
        System.gc();
        try {
            if (percent==1) {
                loadImages("/part1.dat",sprites,effectSpriteBase,16);
            }else if (percent==2)
            {
                loadImages("/part2.dat",sprites,blockSpriteBase,32);
            }else if (percent==3) {
                loadImages("/part4.dat",sprites,bossRow,29);
                
            }else if (percent==4) {
                loadImages("/part5.dat",sprites,bonusSpriteBase,12);
                
            }else if (percent==5) {
                loadImages("/part6.dat",sprites,coinSpriteBase,41);
            }
            System.gc();
        } catch (Exception ex) {
        }
    }
    public void loadUi(){
        // These paths have no leading slash, so Class.getResourceAsStream resolves them next to
        // this class, not from the jar root.
        loadImages("ttl.dat",bannerImages,0,bannerImages.length);
        loadImages("etc.dat",digitImages,0,digitImages.length);
        loadImages("face.dat",faceImages,0,faceImages.length);
    }
    public void loadGameAssets() {
        try {
            loopIndex=0;
            System.gc();
            sleep(50);
	    loadTable("/TIME_SHOW.dat",this.timeShow,(short)0x3b2);
	    System.out.println("load UI image...");
	    System.out.println("Free memory3: "+Runtime.getRuntime().freeMemory());
	    loadUi();
            System.out.println("load UI image OK");
            // Switching to state 1 before the large batches keeps loadImages on its
            // startup-progress branch.
            screenState=1;
            repaint();
            loadImages("/shadow.dat",extraSprites,0,0x1b);
            loadImages("/part00.dat",sprites,frameCount,0x2f);
            int midi=0;
            // One failing MIDI ends the loop, and every player after it stays null.
            try {
                for(;midi<5;midi+=1){
                    InputStream input=this.getClass().getResourceAsStream("/"+midi+".mid");
                    musicPlayers[midi]=Manager.createPlayer(input,"audio/midi");
                    musicPlayers[midi].realize();
                    musicPlayers[midi].prefetch();
                }
            } catch (Exception e) {
            }
            System.gc();
            loadImages("/part01.dat",sprites,frameBase,42);
    	} catch (Exception ex) {
    	}
    }
	
	public void run() {
		while (true) {
                    // drawn survives only while the results screen (state 4) is showing.
                    if (screenState!=4) {
                            drawn=false;
                    }
                    if (menuActive||(dialogOpen&&!inGame)) {
                    	if(dialogSlidingIn){
                                // dialogY moves in steps of 16 from -176 to 0, so the slide takes
                                // 11 passes.
                                if(dialogY!=0){dialogY+=0x10;}
                                // This loop runs introDelay to zero right away in steps of 4,
                                // repainting each step, and only then lets the slide continue.
                                while(introDelay!=0){
                                    if (introDelay>0) {
                                        introDelay-=4;
                                        if(introDelay<0){
                                            introDelay=0;
                                            introSlide=0;
                                        }else{
                                            introSlide+=2;
                                        }
                                    }else{
                                        introDelay+=4;
                                        if(introDelay>0){
                                            introDelay=0;
                                            introSlide=0;
                                        }else{
                                            introSlide-=2;
                                        }
                                    }
                                    repaint();
                                    serviceRepaints();
                                }
                                if (dialogY==0&&introDelay==0) {
                                        dialogSlidingIn=false;
                                }
                            }
                            // Closing slides back to -176. Only then does it clear the dialog
                            // flags and, for a pending start or return, switch to state 3, where
                            // the block after the switch does the reset.
                            if (pendingClose&&(!dialogSlidingIn)&&!inGame) {
                                if (dialogY!=-0xb0) {
                                    dialogY-=0x10;
                                }else{
                                    pendingClose=false;
                    		System.out.println("unfold complete 1");
                                    if(unfoldDone||unfoldRequested){
                                        screenState = 3;
                                    }
                                    if (loadingDone) {
                                        loadingDone=false;
                                    }
                                    if (bossAlive) {
                                        bossAlive=false;
                                    }
                                    selectMode = false;
                                    dialogShown=false;
                                    dialogOpen=false;
                                }
                            }
                        }
			switch (screenState) {
		    case 0:
			repaint();
                        loadLocalizedStrings();
                        loadGameAssets();
			loadSlot(1);
                        advanceStage();
			image=background=backImage=backBuffer=eyeImage=frameImage=bgImage=null;
			System.gc();
                        handleTick();
                        screenState = 2;
                        continue;
		    case 1:
			repaint();
			sleep(50);
			System.gc();
			screenState = 2;
			handleTick();
			continue;
		    case 2://main menu
                            if(escPressed||menuKeyPressed){
                                // stripeShift needs 11 passes of 16 to reach 176. After that,
                                // stripeWidth waits three more 100 ms passes before the menu opens
                                // and the stripe state resets.
                                if(stripeShift>=0xb0){
                                    stripeWidth++;
                                    sleep(100);
                                    if (stripeWidth>2) {
                                        if (escPressed) {
                                            escPressed=false;
                                            openSubMenu();
                                            menuActive=true;
                                            cursor=1;
                                        }else if (menuKeyPressed) {
                                            menuKeyPressed=false;
                                            startSlide(0x2e+(smallFont.getHeight()+1)*6);
                                            menuActive=true;
                                            canMoveFlag=true;
                                            cursor=0;
                                        }
                                        stripeShift=0;
                                        stripeWidth=0;
                                        stripeOffset=0;
                                    }
                                }
                                if(stripeShift<0xb0){
                                    stripeShift+=0x10;
                                    stripeOffset++;
                                }

                            }
                            if(exitToMenu){
                                exitToMenu=false;
                                pendingClose=true;
                                System.out.println("unfold 0");
                                unfoldRequested=true;
                                // continue skips the player reposition and sound for this pass, so
                                // the slide-out starts at once.
                                continue;
    			    }
                            if (startGame) {
				startGame = false;
    				unfoldDone = true;
    				pendingClose=true;
    				System.out.println("unfold 1");
    				sleep(100);
    				continue;
    			    }
                            if (resetRequested) {
                                resetGame();
                                advanceStage();
                                repaint();
    				cursor = 1;
    				dialogOpen=false;
                                pauseTicks = 2; 
				menuActive = false;
                                canMoveFlag=false;
                                resetRequested=false;
    			    }
			    // player is dereferenced on every menu pass, so it must already exist when state 2
			    // first runs.
			    player.y = 0x12c;
			    
			    if (menuActive) {
					stopSound();
					hiddenByHide = false;
					break;
				}
			    playSound(0);
			    break;
		    case 3://game running
			break;
			case 4:
			bossSpawned=false;gameOverShown=false;
			if (dialogOpen) {
				stopSound();
			}else{
				playSound(3);
			}
			// pauseTicks is set to -1 on the way into this state, so the score is tallied once, on
			// the second pass, when the increment below has made it 0.
			if (pauseTicks==0) {
			    // scrollX counts spawned enemies and must be non-zero here. Elapsed 30 over 40
			    // spawns gives 75, chapter 2 then adds 15000, and hp 4 adds 5*400 = 2000.
			    lives = elapsed*100/scrollX;
			    scoreTens = (100*lives)*(chapterId);
			    scoreUnits = ((player.hp)+1) * (200*(chapterId));
			    bonus=player.score;
			    player.score =(bonus+scoreTens+scoreUnits);
			    targetIndex=-1;
			    // The total is capped at 9999999.
			    if(player.score>0x98967f){
				player.score=0x98967f;
			    }
			    
			    counter = 7;
			    if(chapterId!=5){
    				// Save slots mirror loadSlot: chapterId+2 normally, six higher when flags[2]
    				// is set. The last chapter writes slot 1.
    				if(flags[2]==0){
    				   saveRecord((chapterId+1)+1);
    				}else{
   				   saveRecord((chapterId+1)+6+1);
    				}
			    }else {
				bossMode=true;
				insertScore();
				saveRecord(1);
			    }
			    drawn=true;
			}
			if (dialogOpen) {
				repaint();
				sleep(100);
				continue;
			}
			// -6 is FullCanvas.KEY_SOFTKEY1. Once the tally has advanced past 10 steps it leaves
			// the screen. Earlier, it jumps the tally to 11 and rewrites lastKey to 100, so a
			// second press is needed.
			if (lastKey==-6&&spawnCount>10) {
            	spawnCount = 11;
            	keyPending = false;
            	if(bossMode){
            		screenState=81;
                    // Lines are wrapped to ten wide characters.
                    hintLines= wrapText("\u7ecf\u8fc7\u591a\u5e74\u7684\u6218\u4e71\uff0c\u5229\u4f0d\u5fb7\u661f\u7cfb\u7ec8\u4e8e\u6062\u590d\u548c\u5e73\uff0c\u800c\u4eba\u4eec\u4e5f\u66f4\u52a0\u73cd\u60dc\u8fd9\u6765\u4e4b\u4e0d\u6613\u7684\u548c\u5e73\uff0c\u7ecf\u8fc7\u8fd9\u4e48\u591a\u6b21\u7684\u6218\u6597\uff0c\u4eba\u4eec\u7ec8\u4e8e\u4e86\u89e3\u5230\u5e73\u9759\u7684\u751f\u6d3b\u624d\u662f\u4e0a\u5929\u8d50\u4e88\u7684\u6700\u73cd\u8d35\u7684\u793c\u7269\uff01",
                            textWidth*10);
            		continue;
            	}
            	stopSound();
            	pauseTicks  = -1;
            	advanceStage();
				menuActive = false;
				canMoveFlag = false;
				currentLevel=0xac;
				screenState = 3;
				listPosition =0;
				inGame = true;
				System.out.println("initdialog===============3");
            }else	if (lastKey==-6) {
            	spawnCount = 0x0b;
            	lastKey=0x64;
            }
			// counter starts at 7 so the first pass steps at once. After that, spawnCount steps on
			// every third pass.
			if (counter>2) {
				spawnCount++;
				keyPending=false;
				counter=0;	
			}
			counter++;
			pauseTicks++;
			repaint();
			sleep(100);
		    continue;
            case 6:
            case 7:
            case 8:
            case 71:
            	repaint();
            	sleep(100);
                continue;
            case 9:
                sleep(150);
                continue;
				case 31:
                                repaint();
                                sleep(100);
                                continue;
            case 81:
                repaint();
            	sleep(100);
                continue;
            case 2000:
            	repaint();
            	sleep(10);
            	// About 272 passes of 10 ms each before loading starts.
            	if((introOffset++)>270){
                    screenState=0;
            	}
                continue;
            default:
                continue;
			}
			// Only states 2 and 3 reach this point. Every other case continues.
			if (dialogOpen&&!pendingClose){
				stopSound();
			}
			if (!dialogOpen) {
			if (unfoldDone) {
                            resetGame();
                            if (flags[2]==0) {
                                loadSlot(menuFocus+1);
                            }else{
                                loadSlot(menuFocus+1+6);
                            }
                            // menuFocus 1-3 gives stage 0-2. From chapter 3 on, stage is
                            // chapterId+1, so stage 3 is never picked here.
                            chapterId=menuFocus-1;
                            if(chapterId<3){
                            	stage=chapterId;
                            }else{
                            	stage=chapterId+1;
                            }
				advanceStage();
				player.y = 0xac;
                                unfoldDone=false;
                            }
                            if (unfoldRequested) {
                                resetGame();
                                advanceStage();
                                dialogOpen=false;
		    player.y = 0xac;
		    listPosition =0;
		    unfoldRequested=false;
                            }
			if(releaseFlag){
			    releaseFlag=false;
			    if(comboReady&&!(player.locked)){
				    flying = true;
				    cameraX = player.x;
				    wallY = player.y;
				    flyTimer=0;
    				comboCount=0;
			    }
			    comboReady=false;
			}
			
			if (stage==1&&pauseTicks==0&&screenState!=2) {
			    if (!busy) {
				listPosition = 0;
			    }
				pauseTicks++;
				busy=false;
			    } 
			    // These ticks are matched exactly, and the extra increment moves the tick by two
			    // this pass. A tick passed over by a loop-back never fires.
			    if ((stage==1&&pauseTicks==1629)||(stage==2&&pauseTicks==1630)) {
				listPosition=1;
				turnCount=0;
				pauseTicks++;
		    }
		    if ((stage==3&&pauseTicks==1915)||(stage==4&&pauseTicks==1615)) {
				listPosition=1;
				turnCount=0;
				pauseTicks++;
				}
		    if ((stage==5&&pauseTicks==2095)||(stage==6&&pauseTicks==2128)) {
				listPosition=1;
				turnCount=0;
				pauseTicks++;
			} if (!inGame) {
				// Every 48 scroll steps draws a roller frame. Stage 2 at offset 96 draws frame
				// 2+15+6 = 23.
				if (scrollOffset%0x30==0&&scrollOffset!=0) {
			            cursorX = 0;
			            renderRollerFrame((stage+0x0f)+((scrollOffset/0x30)*3));
                            }
			     // A dead player gets the continue dialog at the checkpoint tick. A living one is
			     // paused and walked to (88,172) below.
			     if ((stage==1&&pauseTicks==1530)||(stage==2&&pauseTicks==1485)) {
                    	 if (!player.alive) {
                         dialogOpen=true;
                         startSlide(0x2e+(smallFont.getHeight()+1)*6);
                         cursor=1;
                     } else {
                        paused=true;
                        comboReady=false;
                        comboCount=0;
                        initialized=true;
                        playSound(2);
                     }
                 } else if ((stage==3&&pauseTicks==1776)||(stage==4&&pauseTicks==1510)) {
                     if (!player.alive) {
                    	 dialogOpen=true;
                         startSlide(0x2e+(smallFont.getHeight()+1)*6);
                         cursor=1;
                     } else {
                        paused=true;
                        comboReady=false;
                        comboCount=0;
                        initialized=true;
                        playSound(2);
                     }
		 } else if ((stage==5&&pauseTicks==2000)||(stage==6&&pauseTicks==2007)) {
                     if (!player.alive) {
                    	 dialogOpen=true;
                         startSlide(0x2e+(smallFont.getHeight()+1)*6);
                         cursor=1;
                     } else {
                        paused=true;
                        comboReady=false;
                        comboCount=0;
                        initialized=true;
                        playSound(2);
                     }
			}
			if (paused) {
				moving   = false;
				holdTicks = 0;
				moveTowardPlayer(0x58, 0xac);
			} else if (victory) {
				moving   = true;
				holdTicks = 0;
				// The victory rise moves 10 pixels up per pass.
				player.y -= 0x0a;
			} else {
				updateInput();
				spawnBulletVolley();
			}
			moveBullets();
			animateEnemies();
				// spawn every enemy whose tick in the stage table has been reached
				if (!autoPlay) {
				if (stage<4) {
					// The while loop lets several enemies share one tick. Stages 1-3 read
					// spawnTicks row stage-1, and stages 4-6 read timeShow rows 0-2. A row must
					// differ from pauseTicks after its last spawn, or levelIndex keeps climbing.
					while (spawnTicks[stage-1][levelIndex]==pauseTicks) {
					scrollX++;
					updateEnemies();
					levelIndex++;
					}
				}else {
					while (timeShow[(stage-3)-1][levelIndex]==pauseTicks) {
					scrollX++;
					updateEnemies();
					levelIndex++;
					}
				}	  
			    }
				updateSprites();
				updateEffects();
				if(flying){
					applyHazardDamage();
				}
				if (jumping) {
				    checkHeadHits();
				    crouch++;
				    // The jump lasts 51 passes, then the player's position is frozen for an attack
				    // phase of 25 passes that ends in resetStage.
				    if (crouch>50) {
					playerX = player.x;
					playerY = player.y;
					jumping=false;
					attacking = true;
					crouch=0;
				    }
				}
				if(attacking){
			    checkSideHits();
			    crouch++;
			    if (crouch>24) {
					attacking=false;
					actionStarted=false;
		            actionTimer=0;
		            crouch=0;
		            resetStage();
				    }
				}
			  if(attacking2){
			    checkFallHits();
			  }
			collidePlayerBullets();
			flipped = false;
			updateTimers();
			resolveCollisions();
			updateDeadEnemies();
				collectPickups();
                if (hasTimers) {
		    updateOrbit(0);
                    updateOrbit(2);
                    updateOrbit(3);
                }
				if (powerTwoOn) {
					updateOrbit(1);
		    updateOrbit(4);
		    updateOrbit(5);
		}
				if (chapterId==1) {
					updateBlocks();
		}
				pauseTicks++;
				if (hasTimers) {
					if (!flying) {
					    // Orbits turn 30 degrees per pass. With fireReady set, orbit 0 parks at
					    // 90. Without it, while the second set is on, orbit 0 waits at 90 until
					    // orbit 1 reaches 270, which leaves the two sets 180 degrees apart.
					    if ((!fireReady||fireReady&&angles[0]!=0x5a)&&(fireReady||angles[0]!=0x5a||!powerTwoOn||angles[1]>=0x10e)) {
						angles[0]+=0x1e;
						angles[2]+=0x1e;
						angles[3]+=0x1e;
					    }
                } else if (flying&&flyTimer>=0xc&&(angles[0]!=0x5a||!powerTwoOn||angles[1]>=0x10e)) {
					angles[0]+=0x1e;
					angles[2]+=0x1e;
					angles[3]+=0x1e;
                }
                // Steps of 30 from 0 land exactly on 360, so resetting to 0 matches the modulo
                // used for the other angles.
                if (angles[0]>=0x168) {
                    angles[0] = 0;
                }
                if (angles[2]>=0x168) {
                    angles[2]%=0x168;
                }
                if (angles[3]>=0x168) {
                    angles[3]%=0x168;
                }
	    }
				if (powerTwoOn) {
					if (!flying) {
					if (!fireReady||fireReady&&angles[1]!=0x5a) {
					    angles[1]+=0x1e;
					    angles[4]+=0x1e;
					    angles[5]+=0x1e;	
					}
		    }else if (flying&&flyTimer>=0xc) {
					angles[1]+=0x1e;
		    angles[4]+=0x1e;
					angles[5]+=0x1e;	
		    }
		    if (angles[1]>=0x168) {
				    angles[1] = 0;
                }
		    if (angles[4]>=0x168) {
				    angles[4]%=0x168;
                }
		    if (angles[5]>=0x168) {
				    angles[5]%=0x168;
                }
		}
				if (moving) {
					animFrame++;
		}
				idleTicks++;
				cursorTimer++;
				cmdTimer++;
				if (listPosition==1) {
					paused = false;
		    }
			} else if (inGame) {
			   	   if (dialogSlidingIn) {
     if (dialogY!=0) {
         dialogY+=0x10;
     }
     if (dialogY==0) {
         dialogSlidingIn=false;
     }
 }
 // Closing an in-game dialog ends play, resets the stage and plays track 1.
 if (pendingClose&&(!dialogSlidingIn)) {
     if (dialogY!=-0xb0) {
         dialogY-=0x10;
     }else{
     pendingClose=false;
     System.out.println("unfold complete 0");
inGame = false;
     dialogShown = false;
resetStage();

     playSound(1);

 }
}
			}
			repaint();
			// Play runs at 80 ms per pass and other screens at 100.
			sleep(80);
			continue;
			}
			repaint();
			sleep(100);
		}
	}

	/**
	 * An interrupt only shortens the wait; the loop carries on.
	 */
	public void sleep(int i) {
		try {
			Thread.sleep(i);
		} catch (InterruptedException e) {
		}
	}
    public void setKeyIndices(int lowerIdx, int higherIdx) {
        leftKeyIndex = lowerIdx;
        rightKeyIndex = higherIdx;
    } 
	// larger hit boxes fall through to the smaller ones before the default check
	private void checkHazards() {
		// While neither fadeOut nor arrowActive is set, each pass tests one segment of the boss
		// chosen by spriteCount.
		if (!fadeOut && !arrowActive) {
			hazardSlot = spriteCount;
			// Past 18 the slot cycles through 16, 17 and 18: 19 gives 16, 20 gives 17, 21 gives
			// 18.
			if (hazardSlot>18&&hazardSlot%3==0) {
		    hazardSlot = 0x12;
		    }
		    if (hazardSlot>18&&hazardSlot%3==1) {
				hazardSlot = 0x10;
		}
		    if (hazardSlot>18&&hazardSlot%3==2) {
				hazardSlot = 0x11;
		    }
		    // Cases fall through from the widest box (±12) to the narrowest (±6). Slots 0-3 only
		    // get the ±6 test, and negative slots return without any test.
		    switch (hazardSlot) {
		    case 0:
		    case 1:
		    case 2:
		    case 3:
		    	break;
		    case 14:
		    case 15:
		    case 16:
		    case 17:
		    case 18:
			// A segment's vertical centre is boss y+15+slot*6, so slot 16 sits 111 below. A hit
			// takes 4 hp and returns, so there is at most one hit per pass.
			if (absDifference(player.x, enemies[bossIndex].x)<=player.halfWidth+12&&absDifference(player.y, enemies[bossIndex].y+15+hazardSlot*6)<=player.halfHeight+12) {
			    player.hp -= 4;
			    updatePlayer();
			    return;
			}
		    case 9:
		    case 10:
		    case 11:
		    case 12:
		    case 13:
			if (absDifference(player.x, enemies[bossIndex].x)<=player.halfWidth+10&&absDifference(player.y, enemies[bossIndex].y+15+hazardSlot*6)<=player.halfHeight+11) {
			    player.hp -= 4;
			    updatePlayer();
			    return;
			}
		    case 4:
		    case 5:
		    case 6:
		    case 7:
		    case 8:
			if (absDifference(player.x, enemies[bossIndex].x)<=player.halfWidth+8&&absDifference(player.y, enemies[bossIndex].y+15+hazardSlot*6)<=player.halfHeight+8) {
			    player.hp -= 4;
			    updatePlayer();
			    return;
			}
			break;
		    default:
		    	return;
		}
	    if (absDifference(player.x, enemies[bossIndex].x)<=player.halfWidth+6&&absDifference(player.y, enemies[bossIndex].y+15+hazardSlot*6)<=player.halfHeight+6) {
			player.hp -= 4;
			updatePlayer();
		}
	}
}
    private void updateTimers() {
	if (easyMode) {
		if (stage==1&&hazardActive) {
		// The easy-mode hazard lasts 41 passes; spriteCount runs 0-40 and then resets.
		checkHazards();
    			spriteCount++;
			if (spriteCount>40) {
			    hazardActive = false;
			    spriteCount = 0;
			}
		}
	    
		int index=stage-1;
	    // Stage 1 past tick 934 returns to tick 671 with spawn index 61, so ticks and spawns stay
	    // in step.
	    if (pauseTicks>stageEndTicks[index]) {
		pauseTicks = stageResetTicks[index];
		levelIndex = stageResetIndex[index];
	    }
	} else if (attackDone) {
	    int index=stage-1;
	    // After attackDone the longer fail tables set the loop-back points instead.
	    if (pauseTicks>(stageFailTicks[index])) {
		pauseTicks = stageFailResetTicks[index];
		levelIndex = stageFailIndex[index];
	    }
	} else if (!autoPlay) {
	    scrollOffset++;
	    cursorX++;
	    flipped = true;
	}else{
		// In autoPlay, score counts passes. After 140 the player rises, and after 225 the results
		// screen opens with pauseTicks at -1.
		score++;
		if(score>140)victory=true;
		if(score>0xe1){
			victory=false;
			pauseTicks=-1;
			spawnCount=0;
			screenState=4;
			bossSpawned=false;gameOverShown=false;
			if (chapterId==5) {
				bossMode=true;
	    }	    
    }
}
    }

}
