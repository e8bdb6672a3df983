/*
 * Runs a two-player cutting game on a square grid of cell codes, with the players taking turns.
 * The constructor fills a disc of cells: those with y below the centre go to PLAYER0 and the rest
 * to PLAYER1. nextDrop picks attacker and target from the drop count, then enables touch or starts
 * AiPlayer. dropKnife works on a background thread: markLine0 traces the cut and seeds two side
 * sets, fill floods each side into FIELD0 or FIELD1, and fillIt hands the smaller piece to the
 * attacker. The main thread then removes the knife view and calls nextDrop. gameField is the state
 * shared by all of these steps and by the UI's drawing.
 */
package velravan.alexey.knives;

import android.graphics.Color;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import velravan.alexey.knifes.R;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class Game {
	
	/**
	 * Cell codes: 0 is outside the disc; 10 and 11 are owned cells; 20, 21 and 22 are temporary
	 * marks made during one drop. A code modulo 10 gives the playerParams index.
	 */
	static final int FIELD0=20; 
	static final int FIELD1=21; 
	static final int LINE=22;
	static final int PLAYER0=10;
	static final int PLAYER1=11;
	
	/**
	 * When true, PLAYER0's turns are played by AiPlayer rather than by touch.
	 */
	boolean sp=true;
	
	MainActivity mainActivity;
	
	int currentTarget;
	int currentAttacker;
	
	/**
	 * Cut-length limits are cached at construction for AiPlayer. dropKnife re-reads the limit on
	 * every drop.
	 */
	int player0MaxLenght;
	int player1MaxLenght;
	
	/**
	 * Indexed [x][y], with size cells on each side.
	 */
	int[][] gameField;
	int size;
	
	int drops;
	
	boolean gameOver;
	boolean successDrop;
	
	public Game(final MainActivity mainActivity, int size){
		this.mainActivity=mainActivity;
		this.size=size;
		mainActivity.sendAnalyticsScreen("new game");
		player0MaxLenght=mainActivity.getLenght(mainActivity.playerParams[0].cutLevel);
		player1MaxLenght=mainActivity.getLenght(mainActivity.playerParams[1].cutLevel);

		gameField=new int[size][size];
		for(int x=0;x<size;x++)for(int y=0;y<size;y++){
			// Distance is truncated to an int. With size 100, a cell belongs to the disc when its
			// integer distance from (50,50) is below 50.
			if(getDistanse(x,y,size/2,size/2)<size/2){
				gameField[x][y]= ((y<size/2)? PLAYER0:PLAYER1);
			}
		}
	}
	
	void nextDrop(){
		if(!gameOver){
			// Even counts make PLAYER0 the target, so PLAYER1 attacks first (drops 0). PLAYER0
			// attacks on odd counts.
			currentTarget= ( drops%2==0 ? PLAYER0 : PLAYER1);
			currentAttacker=( drops%2==1 ? PLAYER0 : PLAYER1);
			drops++;
			mainActivity.ui.showParams(currentAttacker);
			if(currentAttacker==PLAYER1)
				mainActivity.ui.enableTouch();
			else{
				if(sp){
					new AiPlayer();
				}else{
					mainActivity.ui.enableTouch();
				}
			}
			Log.d("nextDrop","nextDrop"+drops);
		}
		
	}

	/**
	 * Direction is in degrees. 0 points toward decreasing y, and the angle grows toward increasing
	 * x.
	 */
	void dropKnife(final int targetX, final int targetY, final int direction){
		final Set<Pair<Integer,Integer>> openSet0 = new LinkedHashSet<Pair<Integer,Integer>>();
		final Set<Pair<Integer,Integer>> openSet1 = new LinkedHashSet<Pair<Integer,Integer>>();

		// The cut and flood fills run off the main thread. Only the view removal and the next turn
		// are posted back to it.
		Thread t=new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				long time=System.currentTimeMillis();
				final int lineLenght=markLine0(targetX, targetY, direction, currentTarget, openSet0, openSet1);
				Log.d("dropKnife","dropKnife lineLenghtTime="+(System.currentTimeMillis()-time));
				
				int maxLenght=mainActivity.getLenght(mainActivity.playerParams[currentAttacker%10].cutLevel);
				
				// The cut must be strictly shorter than the attacker's limit; a cut of exactly the
				// limit fails.
				successDrop=(lineLenght<maxLenght);
				mainActivity.ui.drawGame();
				Log.d("dropKnife","dropKnife drawGame1="+(System.currentTimeMillis()-time));
				if(!successDrop){
					// On failure, every cell marked LINE, including the side seeds, goes back to
					// the target, which undoes the cut.
					fillIt(LINE, currentTarget);
					Log.d("dropKnife","fail. toolong");
				}
				else{

					// openSet0 is flooded first and its cells become FIELD0. If the cut did not
					// split the target, that flood takes the whole region, and openSet1 then
					// counts only its own seeds.
					final int subField0 = fill(openSet0, currentTarget, FIELD0);
					final int subField1 = fill(openSet1, currentTarget, FIELD1);

					Log.d("dropKnife","dropKnife fill="+(System.currentTimeMillis()-time));
					Log.d("dropKnife","subField0="+subField0+"   subField1="+subField1);
					// The smaller piece goes to the attacker, along with the cut line. On a tie,
					// FIELD0 goes to the attacker.
					if(subField0>subField1){
						fillIt(FIELD1, currentAttacker);
						fillIt(FIELD0, currentTarget);
						fillIt(LINE, currentAttacker);
					}
					else{
						fillIt(FIELD0, currentAttacker);
						fillIt(FIELD1, currentTarget);
						fillIt(LINE, currentAttacker);
					}
					
					Log.d("dropKnife","dropKnife fillIt="+(System.currentTimeMillis()-time));
					
					// The game-over check runs only after small captures. With size 100, it runs
					// when both pieces are below 300 cells.
					if(Math.max(subField1, subField0)<size*size*0.03f)
						checkForGO();
				}
				mainActivity.ui.drawGame();
				Log.d("dropKnife","dropKnife drawGame2="+(System.currentTimeMillis()-time));
					
					mainActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							((ViewGroup)mainActivity.ui.droppedKnife.getParent()).removeView(mainActivity.ui.droppedKnife);
							nextDrop();
						}
					});
				
				Log.d("dropKnife","dropKnife alltime="+(System.currentTimeMillis()-time));
			}

			private void checkForGO() {
				int pl0=0;
				int pl1=0;
				for(int x=0;x<size;x++)for(int y=0;y<size;y++){
					if(gameField[x][y]==PLAYER0)
						pl0++;
					else
					if(gameField[x][y]==PLAYER1)
						pl1++;
				}
				
				// A player is out with fewer than 10% of all grid cells; for size 100, that is
				// under 1000 cells. PLAYER0 is checked first.
				if(pl0<size*size*0.1){
					gameOver(PLAYER0);
				}else
					if(pl1<size*size*0.1){
						gameOver(PLAYER1);
					}
			}
		});
		t.start();
	}

	private void fillIt(int oldVal, int newVal) {
		for(int x=0;x<size;x++)for(int y=0;y<size;y++){
			if(gameField[x][y]==oldVal)
				gameField[x][y]=newVal;
		}
	}

	/**
	 * Walks from the target cell in steps of one third of a cell, first forward and then backward.
	 * Each target cell is turned into LINE, along with its two side neighbours, which become flood
	 * seeds. A walk stops at the grid edge or at an empty or player cell other than target. Cells
	 * already marked LINE or FIELD are stepped over. The cut length is the truncated distance
	 * between where the two walks stopped.
	 */
	private int markLine0(int targetX, int targetY, int direction, int target, Set<Pair<Integer,Integer>> openSet0, Set<Pair<Integer,Integer>> openSet1) {
		final Set<Pair<Integer,Integer>> used = new LinkedHashSet<Pair<Integer,Integer>>();
		
		double cos = Math.cos((direction / 360f * 2 * Math.PI));
		double sin = Math.sin((direction / 360f * 2 * Math.PI));
		
		double cosForAround = Math.cos(((direction+90) / 360f * 2 * Math.PI));
		double sinForAround = Math.sin(((direction+90) / 360f * 2 * Math.PI));
		
		// Dividing by the square root of one half makes the truncated values -1, 0 or 1. For
		// direction 0, sin(90°)/0.707 gives 1 and cos(90°) gives 0, so the side neighbours are
		// (x+1,y) and (x-1,y).
		int deltaXForAround=(int)(sinForAround/0.7071067811865476);
		int deltaYForAround=(int)(cosForAround/0.7071067811865476);

		int currentX0=targetX;
		int currentY0=targetY;
		for(int i = 0; i< size*3; i++ ) {
			currentX0 = (int)(targetX + (i/3.f) * sin );
			currentY0 = (int)(targetY - (i/3.f) * cos );
			if(currentX0<0||currentY0<0||currentX0>=size||currentY0>=size)
				break;
			Pair<Integer, Integer> point = new Pair<Integer, Integer>(currentX0, currentY0);
			// Several third-steps round to the same cell, and used skips repeats.
			if(used.contains(point))
				continue;
			else
				if(gameField[currentX0][currentY0] == target){
				gameField[currentX0][currentY0] = LINE;
				used.add(point);
				// An index outside the grid ends both side checks for that cell.
				try{if(gameField[currentX0 + deltaXForAround][currentY0 + deltaYForAround] == target){
					openSet0.add(new Pair<Integer, Integer>(currentX0 + deltaXForAround, currentY0 + deltaYForAround));
					gameField[currentX0 + deltaXForAround][currentY0 + deltaYForAround] = LINE;
				}
				if (gameField[currentX0 - deltaXForAround][currentY0 - deltaYForAround] == target){
					openSet1.add(new Pair<Integer, Integer>(currentX0 - deltaXForAround, currentY0 - deltaYForAround));
					gameField[currentX0 - deltaXForAround][currentY0 - deltaYForAround] = LINE;
				}
				}catch(ArrayIndexOutOfBoundsException e){}

			}else if(	gameField[currentX0][currentY0] == 0 ||
						gameField[currentX0][currentY0] == PLAYER0 ||
						gameField[currentX0][currentY0] == PLAYER1
					) break;
			}
		
		int currentX1=targetX;
		int currentY1=targetY;
		// Starts at i=1 because the first walk has already covered the target cell at i=0.
		for(int i = 1; i< size*3; i++ ) {
			currentX1 = (int)(targetX - (i/3.f) * sin ); 
			currentY1 = (int)(targetY + (i/3.f) * cos );
			if(currentX1<0||currentY1<0||currentX1>=size||currentY1>=size)
				break;
			Pair<Integer, Integer> point = new Pair<Integer, Integer>(currentX1, currentY1);
			if(used.contains(point))
				continue;
			else
				if(gameField[currentX1][currentY1] == target){
				gameField[currentX1][currentY1] = LINE;
				used.add(point);
				try{if(gameField[currentX1 + deltaXForAround][currentY1 + deltaYForAround] == target){
					openSet0.add(new Pair<Integer, Integer>(currentX1 + deltaXForAround, currentY1 + deltaYForAround));
					gameField[currentX1 + deltaXForAround][currentY1 + deltaYForAround] = LINE;
				}
				if (gameField[currentX1 - deltaXForAround][currentY1 - deltaYForAround] == target){
					openSet1.add(new Pair<Integer, Integer>(currentX1 - deltaXForAround, currentY1 - deltaYForAround));
					gameField[currentX1 - deltaXForAround][currentY1 - deltaYForAround] = LINE;
				}
				}catch(ArrayIndexOutOfBoundsException e){}
			}else if(	gameField[currentX1][currentY1] == 0 ||
					gameField[currentX1][currentY1] == PLAYER0 ||
					gameField[currentX1][currentY1] == PLAYER1
			) break;
			}
		
		return getDistanse(currentX0, currentY0, currentX1, currentY1);

	}

	/**
	 * The target is the player who ran out of cells. Both branches run on the main thread because
	 * they replace views and the Game instance.
	 */
	private void gameOver(final int target) {
		gameOver=true;
		mainActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(target==PLAYER0){
						// When PLAYER0 loses, a new game starts only if all three of
						// playerParams[1]'s levels are above 10. Otherwise the win screen is
						// shown.
						if(mainActivity.playerParams[1].cutLevel>10 && mainActivity.playerParams[1].accuracyLevel>10 && mainActivity.playerParams[1].dispersionLevel>10){
                            mainActivity.setII();
                            mainActivity.game = new Game(mainActivity, size);
                            mainActivity.game.nextDrop();
                            mainActivity.ui.drawGame();
                            mainActivity.ui.drawUserParams();
                        }else mainActivity.ui.showWinScreen();
				}
				else{
                    mainActivity.setII();
                    mainActivity.game = new Game(mainActivity, size);
                    mainActivity.game.nextDrop();
                    mainActivity.ui.drawGame();
                    mainActivity.ui.drawUserParams();
                    // When PLAYER1 loses, a new game is started at once, and the game-over text is
                    // laid over it.
                    final ReliefTextView go = new ReliefTextView(mainActivity);
                    go.setText(mainActivity.getString(R.string.gameOver));
                    go.setTextColor(Color.BLACK);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            mainActivity.screenW, mainActivity.screenH);
                    ((ViewGroup) mainActivity.findViewById(R.id.main)).addView(go,
                            params);
                    AnimationSet animSet = new AnimationSet(true);
                    animSet.setInterpolator(new LinearInterpolator());
                    animSet.setDuration(3000);
                    animSet.setRepeatCount(0);
                    // Over three seconds, the text grows from 10% to full size while sliding from
                    // 40% of the width and 50% of the height toward the origin's x and 40% of the
                    // height.
                    ScaleAnimation animation = new ScaleAnimation(0.1f, 1f, 0.1f, 1f);
                    animation.setDuration(3000);
                    animSet.addAnimation(animation);
                    TranslateAnimation move = new TranslateAnimation(
                            mainActivity.screenW * 4 / 10, 0, mainActivity.screenH * 5
                            / 10, mainActivity.screenH * 4 / 10);
                    animSet.addAnimation(move);
                    move.setDuration(3000);
                    animSet.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The removal is posted rather than done inside the end callback. Once
                            // the view is gone, an interstitial is shown.
                            go.post(new Runnable() {
                                @Override
                                public void run() {
                                    ViewGroup parent = (ViewGroup) go.getParent();
                                    parent.removeView(go);
                                    mainActivity.displayInterstitial();
                                }
                            });
                        }
                    });
                    go.startAnimation(animSet);

            }
			}
		});
	}
	
	/**
	 * Counts cells reachable by 4-neighbour steps through cells of the other player, starting from
	 * the seeds. Each seed is counted whatever its code, and the grid is not changed.
	 */
	private int getSubField(int player, Set<Pair<Integer,Integer>> openSet){
		int result=0;
		
		boolean[][] closed=new boolean[size][size];
		boolean[][] open=new boolean[size][size];
		final int enemy=( player == PLAYER0 ? PLAYER1 : PLAYER0 );
		
		for(Pair<Integer, Integer> pair : openSet) {
			// Marking the seeds as open up front keeps a neighbour step from queueing a seed a
			// second time.
			open[pair.getX()][pair.getY()]=true;
		}

		while(!openSet.isEmpty()) {
			final Set<Pair<Integer,Integer>> openNew=new LinkedHashSet<Pair<Integer,Integer>>();
			for(Pair<Integer, Integer> pair : openSet){
				for(int i=0;i<4;i++){
					
					int x=pair.getX() + (i==0?1:i==1?-1:0);
					int y=pair.getY() + (i==2?1:i==3?-1:0);
					if(x>=0&&y>=0&&x<size&&y<size&&!closed[x][y]&&!open[x][y])
						if(gameField[x][y] == enemy){
							openNew.add(new Pair<Integer, Integer>(x, y));
							open[x][y]=true;
						}
				}
				result+=1;
				closed[pair.getX()][pair.getY()]=true;
			}
			openSet=openNew;
		}
		return result;
	}
	
	
	/**
	 * Breadth-first flood over 4-neighbours whose code equals target. Every visited cell, seeds
	 * included, is set to newVal, and the count of set cells is returned. For example, two
	 * adjacent seeds in a five-cell target region return 5.
	 */
	private int fill(Set<Pair<Integer,Integer>> openSet,int target, int newVal){
		int result=0;
		
		boolean[][] closed=new boolean[size][size];
		boolean[][] open=new boolean[size][size];
		
		for(Pair<Integer, Integer> pair : openSet) {
			open[pair.getX()][pair.getY()]=true;
		}

		while(!openSet.isEmpty()) {
			final Set<Pair<Integer,Integer>> openNew=new LinkedHashSet<Pair<Integer,Integer>>();
			for(Pair<Integer, Integer> pair : openSet){
				for(int i=0;i<4;i++){
					int x=pair.getX() + (i==0?1:i==1?-1:0);
					int y=pair.getY() + (i==2?1:i==3?-1:0);
					if(x>=0&&y>=0&&x<size&&y<size&&!closed[x][y]&&!open[x][y])
						if(gameField[x][y] == target){
							openNew.add(new Pair<Integer, Integer>(x, y));
							open[x][y]=true;
						}
				}
				gameField[pair.getX()][pair.getY()]=newVal;
				closed[pair.getX()][pair.getY()]=true;
				result++;
			}
			openSet=openNew;
		}
		return result;
	}

	/**
	 * Euclidean distance, truncated: (0,0) to (3,4) gives 5, and (0,0) to (1,1) gives 1.
	 */
	private int getDistanse(final int x0, final int y0, final int x1, final int y1) {
		return (int)Math.hypot(x0 - x1, y0 - y1);
	}

	boolean isCorrectField(int x, int y, int target){
		return gameField[x][y] == target;
	}
	
	/**
	 * Picks a cut for PLAYER0 by scoring random target cells at six angles and keeping the best
	 * point and angle. All of this happens inside the constructor, on the caller's thread.
	 */
	class AiPlayer{
		
		int aiLevel;
		
		Pair<Integer, Integer> bestPoint;
		int qality;
		int degrees;
		
		public AiPlayer(){
			Log.d("II", "ii start");
			aiLevel=mainActivity.playerParams[1].level;
			
			// Level 2 gives 40 tries. The loop also keeps going until some point has been stored.
			int tryes=aiLevel*10+20;
			for(int i=0;i<tryes||bestPoint==null;i++){
				final Pair<Integer, Integer> target=getcorrectTarget();
				
				ratePoint(target);
			}			
			Log.d("II", "ii bestPointFound");
			mainActivity.ui.touch.target[0]=bestPoint.getX();
			mainActivity.ui.touch.target[1]=bestPoint.getY();
			mainActivity.ui.startAnimation();
			// The chosen angle is passed to the animation with 90 added.
			mainActivity.ui.knifeAnimation.setDirection(degrees+90);
			Thread t=new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						// After a random pause of up to two seconds, the drop is started from the
						// main thread.
						TimeUnit.MILLISECONDS.sleep((long) (2000*Math.random()));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mainActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							mainActivity.ui.removeAnimation();
							mainActivity.ui.touch.startDrop();
							Log.d("II", "ii end");
						}
					});
				}
			});
			t.start();
		}


		/**
		 * Runs the cut along each angle from 0 to 150 in steps of 30, in whole-cell steps and with
		 * the same axis convention as markLine0. Each walk goes as far as the target's cells
		 * reach. The score is the surrounding density times a length score. Only a strictly higher
		 * score replaces the stored best.
		 */
		private void ratePoint(final Pair<Integer, Integer> targetPoint) {
				int around=getAround(targetPoint);
					for(int ugol=0;ugol<180;ugol+=30){
						
						double cos = Math.cos((ugol / 360f * 2 * Math.PI));
						double sin = Math.sin((ugol / 360f * 2 * Math.PI));
						
								
						int currentX0=targetPoint.getX();
						int currentY0=targetPoint.getY();
						for(int i = 0; i< size; i++ ) {
							currentX0 = (int)(targetPoint.getX() + i * sin );
							currentY0 = (int)(targetPoint.getY() - i * cos );
							if(currentX0<0||currentY0<0||currentX0>=size||currentY0>=size)
								break;
							if(gameField[currentX0][currentY0] == currentTarget)
								continue;
							else
								break;
							}
						
						int currentX1=targetPoint.getX();
						int currentY1=targetPoint.getY();
						for(int i = 0; i< size; i++ ) {
							currentX1 = (int)(targetPoint.getX() - i * sin ); 
							currentY1 = (int)(targetPoint.getY() + i * cos );
							if(currentX1<0||currentY1<0||currentX1>=size||currentY1>=size)
								break;
							
							if(gameField[currentX1][currentY1] == currentTarget)
										continue;
							else 
								break;
							}

						
						
						int lenghtScore;
						// The limit is the attacker's, the player who is not currentTarget. A cut
						// at or above it scores 0.
						if( getDistanse(currentX0, currentY0, currentX1, currentY1) < (currentTarget==PLAYER0 ? player1MaxLenght : player0MaxLenght) ){
							// Length score peaks when the cut is 90% of the limit. With limit 50,
							// length 45 gives 10, and length 25 gives (int)(10 - 0.4×10) = 6.
							lenghtScore= (int)( 10-
											Math.abs(
													0.9f-
											(1f*getDistanse(currentX0, currentY0, currentX1, currentY1)/
											(currentTarget==PLAYER0 ? player1MaxLenght : player0MaxLenght)))*10f );
						}else lenghtScore=0;
						
						int score= around * lenghtScore;
							if(score>  qality || bestPoint==null ){
								qality=score;
								bestPoint=new Pair<Integer, Integer>(targetPoint.getX(), targetPoint.getY());
								degrees=ugol;
						}
					}
			
		}
		
		
		/**
		 * Share of target cells in a window of size/5 cells per side around the point, scaled from
		 * 0 to 10. With size 100, 200 of the 400 window cells give 5. Cells outside the grid are
		 * skipped.
		 */
		private int getAround(Pair<Integer, Integer> targetPoint){
			int result=0;
			for(int x=0;x<size/5;x++)for(int y=0;y<size/5;y++){
				try{if(gameField[targetPoint.getX()+x-size/10][targetPoint.getY()+y-size/10] == currentTarget) result++;
				}catch(ArrayIndexOutOfBoundsException e){
				}
			}
			
			return (int)(result*10f/((size/5)*(size/5)));
		}
		

		/**
		 * Draws random cells until one belongs to currentTarget.
		 */
		private Pair<Integer, Integer> getcorrectTarget(){
			Pair<Integer, Integer> result;
			while(true){
				int x = (int)( Math.random() * size);
				int y = (int)( Math.random() * size);
				if(isCorrectField(x, y, currentTarget)){
					result= new Pair<Integer, Integer>(x, y);
					break;
				}
			}
			return result;
		}
		
		
	}
}
