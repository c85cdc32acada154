/**
 * Runs a chain of dialog bubbles linked through next: one opened with an actor floats above it and
 * pages on a timer, while one opened without an actor is a panel with a name strip, cursor sprite
 * and arrow that pages on a timer or a key press. draw and update recurse down the chain first.
 * Game.mainBubble and its next, the lead bubble, take turns with the player-side conversation,
 * hiding one and showing or jumping the other as each line's position or speaker changes. Both
 * methods return until open sets ready; panelWidth and the sprites are statics shared by every
 * bubble.
 */
final class SpeechBubble
{
	private Actor owner;             //根据不同情况,绑定对应的角色 
	private short lines[];           //换行后的文本
	private int index;  //当前文本起始索引
	private int lastIndex;  //最后一次文本的索引 
	private int scanIndex;  //已读到的文本索引
	private Font font;       
	private SpeechBubble next;	    //下一个泡泡
	private boolean active;
	private boolean visible; //是否显示
	private int lineStart; //当前显示的起始行
	private int offset;	
	private boolean fromTable;
	/**
	 * Static, so each owner bubble opened resizes every owner bubble drawn after it; never above
	 * 220.
	 */
	static int panelWidth = 220;
	static int cameraY = 37;
    /**
     * Shared by all panel bubbles and rebuilt each time one opens.
     */
    static Sprite nameSprite; 
    static Sprite arrowSprite; 
    static Sprite cursorSprite; 
	/**
	 * Set from a line header: 0 places the panel from cameraY, otherwise it is placed from this
	 * fixed value.
	 */
	private int shift;
	
	private int tick;
	/**
	 * Updates a page stays up; 0 or less makes a panel wait for a key.
	 */
	private int delay;
	boolean ready;
	private boolean jumping;
	/**
	 * Entry an inactive bubble restarts at on its next update while jumping is set.
	 */
	private int jumpTarget;
   
	public SpeechBubble()
	{
		owner = null;
		font = null;	
		lines = null;  
		next = null;
		delay = 0;
		tick = 0;
		index = 0;
		active = false;  
		offset = 0;  
		fromTable = false;
		ready = false; 
		visible = true;
		jumping = false;
	}

	/**
	 * Starts the bubble at index and lets it run up to targetIndex; a negative delay counts as
	 * zero. With an owner, the width fits the measured text plus 12 and a zero delay becomes 30
	 * updates of auto-advance.
	 */
	final void open(Actor owner, Font font, boolean fromTable, int index, int targetIndex, int delay) 
	{
		close();

		next = null;
		this.owner = owner;
		this.font = font;

		this.fromTable = fromTable;		
		scanIndex = index;
		this.index = index;
		lastIndex = targetIndex;
		if (delay <= 0)		    
			this.delay = 0;
		else
		    this.delay = delay;
		tick = 0;
		lineStart = 0;
		active = true;
		// Panel bubbles keep this until their first draw sets offset to 2.
		offset = -74;
		visible = true;
		if (this.owner != null)
		{
		    String l = currentText();
    	    this.font.measure(l);    
	    	panelWidth = Font.textWidth() + 12;
    		if (panelWidth > 220)
    				panelWidth = 220;
    	    lines = this.font.wrap(l, panelWidth - 12, 0);
        	if (this.delay == 0)
	        	this.delay = 30;
	        offset = 0;
	    }
		else
		{
		    shift = 0;
		    jumping = false;
	    	nameSprite = new Sprite(Game.imageBank[10], 0, 0);
		    nameSprite.setAnimation(18, -1);
    		arrowSprite = new Sprite(Game.imageBank[8], 0, 0);
		    arrowSprite.setAnimation(5, -1);		
		    cursorSprite = new Sprite(Game.imageBank[8], 0, 0);
		    cursorSprite.setAnimation(0, -1);
		    lines = this.font.wrap(currentText(), 148, 0);
        	visible = true;
        	// Only key-driven panels (delay 0) report opening; update reports closing under the
        	// same condition.
        	if (this.delay == 0 && Game.dialogObserver != null)
        	    Game.dialogObserver.onDialogOpen();
        	
                Game.playSound(41);//对话
		}		
  		ready = true;
    }
	
	final void close()
	{        
        owner = null;
        font = null;
        lines = null;
        ready = false;
    }

	static void clearSprites()
	{
	    nameSprite = null;
	    arrowSprite = null; 
        cursorSprite = null;
	}
	/**
	 * Besides returning the text, a '#' header sets shift and the cursor animation, so each call
	 * re-applies them and draw calls it every frame. For "#13Hello" it sets shift 220, cursor
	 * animation 2 and returns "Hello".
	 */
	private String currentText()
	{
		if ( fromTable )
			return Game.getText(index);
		
		if ( Game.dialogLines[index].startsWith("#") )
		{
			if ( Game.dialogLines[index].charAt(1) == '0' )
				shift = 0;//顶部
		    else
    			shift = 220;
		    if (cursorSprite != null)
		    {
    		    switch(Game.dialogLines[index].charAt(2))
    		    {
    		        case '0': 
    		            // Speaker 0 takes animation 10 instead of 0 when the player's vars[16] is
    		            // 2.
    		            if (Game.player.vars[16] == 2)
    		                cursorSprite.setAnimation(10, -1);
    		            else  
    		                cursorSprite.setAnimation(0, -1);
    		            break;
    		        case '1': cursorSprite.setAnimation(1, -1); break;
    		        case '2': cursorSprite.setAnimation(6, -1); break;
    		        case '5': cursorSprite.setAnimation(3, -1); break;
    		        case '3':
    		        case '8': cursorSprite.setAnimation(2, -1); break;
    		        case '4': cursorSprite.setAnimation(7, -1); break;
    		        case '6': cursorSprite.setAnimation(8, -1); break;
                    case '7': cursorSprite.setAnimation(6, -1); break;
    	    	    default:  cursorSprite.setAnimation(4, -1); break;
    		    }
    		}
			return Game.dialogLines[index].substring(3);
		}

		return Game.dialogLines[index];
	}
	
	/**
	 * Owner bubbles always have a positive delay after open, so this holds only for panels opened
	 * with delay 0 or less.
	 */
	final boolean isFinished() { return delay <= 0; } //NPC说话结束
		
	/**
	 * mainBubble itself is not the lead; the lead is the bubble chained directly after it.
	 */
	private boolean isLeadBubble() { return this == Game.mainBubble.next; } //所有NPC中的第一个
	
	/**
	 * Defers the switch: update sees jumping on an inactive bubble and restarts it at index with
	 * paging reset.
	 */
	private void scheduleJump(int index)
	{	    
		active = false;
		jumping = true;
        jumpTarget = index;
    }

	private void hide() { active = false; jumping = false;}

	final void draw()  // 显示聊天框   
	{
	    // Stored even before ready, so panels read the current view position.
	    cameraY = Game.viewY;
		if (!ready)                         		
			return;																
      
		// The tail is drawn first so earlier bubbles paint over later ones.
		if (next != null) next.draw();
		if (owner != null)
		{
    		// posX holds 8 fractional bits; the bubble centres on the actor and stays inside 240
    		// pixels. With panelWidth 100 and actor x 20, lx is -30 and clamps to 0.
    		int lx = -panelWidth / 2 + (owner.posX >> 8);
    		if (lx < 0)
    		   lx = 0;
		    else 
                if (lx + panelWidth > 240)
                   lx = 240 - panelWidth;
			// The bubble sits 35 pixels above the actor's top bound, clamped by Math.max
			// with -95 relative to posY as the other value.
			int ly = Math.max(-60 - 35 + (owner.posY >> 8), (owner.bounds[1] - owner.bounds[3] >> 8) + (owner.posY >> 8) - 35);
    		// This ends the opening wait in update, since panelWidth never exceeds 220.
    		offset = 220;
			// An NPC bubble out of text is dropped here; close clears ready, so later draw and
			// update calls return at once.
			if (!active)
			{
			    close();

    				return;
			}															
			            													                                         														
			MathUtil.setDrawColor(-1);						
			MathUtil.fillRoundRect(lx , ly, panelWidth, 35, 20, 15);
			MathUtil.setDrawColor(0);                     
			MathUtil.drawRoundRect(lx, ly, panelWidth, 35, 20, 15);						
			// Rewrapped each frame at the width fitted in open; update pages this bubble two
			// wrapped lines at a time.
			lines = font.wrap("\\1" + currentText(), panelWidth - 12, 0);
			font.setPalette(0);  
			font.drawLines(MathUtil.graphics, "\\1" + currentText(), lines, lx + panelWidth / 2, ly + 17, lineStart, 2, 3);
		}
		else
		{
			offset = 2;
			lines = font.wrap("\\0" + currentText(), 148, 0); 
    		// With shift 0 the panel follows cameraY; otherwise its y comes from shift and ignores
    		// the view.
    		if (shift == 0)
    		{
    			nameSprite.setPosition( 120, offset + 36 + cameraY);
    			cursorSprite.setPosition( 11, offset + 1+ 7 + cameraY);
    		}
    		else
    		{
    			nameSprite.setPosition( 120, 2 - offset + 36 + shift);
    			cursorSprite.setPosition( 11, 2 - offset + 1 + 7 + shift);
    		}		
    		if (visible)
        		nameSprite.paint();
    		// A hidden panel draws nothing; its cursor is only reset to frame 0.
    		if (!visible)	
    		    cursorSprite.setFrame(0);
    		if (visible)	
    		    cursorSprite.paint();
    		font.setPalette(0); 
    		MathUtil.graphics.setColor(0xffffff);
    		// The header's speaker digit selects the name text: speaker '3' reads text 294.
    		int id = Game.dialogLines[index].charAt(2) - '0';    		
    		String name = Game.getText(291 + id); 
	    	font.measure(name);
	    	font.setPalette(1); 	    	
    		if (visible)
    		{
                if (shift == 0)
        		{
            		// A bar behind the name sized by the measure call above, then a one-pixel rule
            		// 150 pixels wide.
            		MathUtil.fillRect(MathUtil.graphics, 74, offset + cameraY + 22 - Font.textHeight() + 4, Font.textWidth(), Font.textHeight() - 4);
                	font.drawString(MathUtil.graphics, name, 74, offset + 22 + cameraY + 2, 36);
        	    	MathUtil.fillRect(MathUtil.graphics, 74, offset + 22 + cameraY, 80 + 70, 1);
            	}
            	else
            	{
    		        MathUtil.fillRect(MathUtil.graphics, 74, 2 - offset + 22 + shift - Font.textHeight() + 4, Font.textWidth(), Font.textHeight() - 4);
                	font.drawString(MathUtil.graphics, name, 74, 2 - offset + 22 + shift + 2, 36);
        	    	MathUtil.fillRect(MathUtil.graphics, 74, 2 - offset + 22 + shift, 80 + 70, 1);                	    
            	}
                if (offset < 2)
    			    return;		    			
	    		font.setPalette(0);     		
	    		if (shift == 0)
    	    	    font.drawLines(MathUtil.graphics, "\\0" + currentText(), lines, 82, 48 + cameraY, lineStart, 3, 6);
                else	    	        
    	    	    font.drawLines(MathUtil.graphics, "\\0" + currentText(), lines, 82, 48 + shift, lineStart, 3, 6);
            }
			// The arrow shows only while a visible panel waits for a key.
			if (delay <= 0 && visible)	
	        {
        		if (shift == 0)
        			arrowSprite.setPosition( 216 + 4, 12 + 4 + cameraY);
        		else
        			arrowSprite.setPosition( 216 + 4, 12 + 4 + shift - offset);	
				arrowSprite.paint();
			}			
		}
	}

    final void update()  //NPC //PC
    {
		if (!ready)                                
			return;                                                                                       
		
		if (Game.player.state == 19) { Game.endDialog(); return; } //状态19时直接结束对话

		// Updating the tail first lets changes a later bubble makes to this one, such as showing
		// it again, take effect in the same call.
		if (next != null)
			next.update();   
        // A hidden bubble not waiting to jump stays frozen while active, unless its next bubble is
        // hidden too, in which case it shows itself again.
        if (!visible && !jumping)
        {
            if (next != null && !next.visible)
    		{
       			visible = true;  
       		}
    		else if (active) return; 
        }
		
		if (owner != null)  // NPC
		{
			if ((active && (offset < panelWidth)) || (!active && (offset > 0)))     //缩放框延迟，只需改变offset 
				return;			
			// tick stops at delay; with delay 30 each page holds for 30 updates.
			++tick;
            if (tick > delay) tick = delay;                                     
            if (tick == delay)  
            {
                // lines[0] holds the wrapped line count; with 5 lines the pages start at 0, 2 and
                // 4 before the next entry.
                if (lineStart + 2 < lines[0])                     
                {
                    lineStart += 2;                 
                    tick = 0;
                }
                else if (index < lastIndex)             //lastIndex: 最大可看的索引  
                {
                    ++index;
                    lineStart = 0;              
                    tick = 0;
                    lines = font.wrap(currentText(), 
                                            panelWidth - 12, 
                                            0);  
                } 
                else
                    active = false;
                return;
            }  
       	}
       	else       //主角
        {
   	    	nameSprite.advance(MathUtil.frameTime);
	    	cursorSprite.advance(MathUtil.frameTime);
	    	arrowSprite.advance(MathUtil.frameTime);   
			// An inactive panel restarts at its jump target or, unless it is the lead, closes
			// itself and its next bubble; the lead just waits to be shown again.
			if (!active)
			{
			    if (jumping)
			    {
		    		offset = 0;
		        	active = true;  
		        	index = jumpTarget;
		        	lineStart = 0;
		        	tick = 0;
		        	return;
		        } 
				if (!isLeadBubble()) 
				{
					close();							
					if (next != null)
						next.close();
					next = null;
		            if (delay == 0 && Game.dialogObserver != null)
                        Game.dialogObserver.onDialogClose();
				}		
				return;
			}			
			++tick;
     		if (tick > delay) tick = delay;		 		
	    	// Timed panels advance when tick reaches delay; key-driven panels advance on key mask
	    	// 16416.
	    	if (delay > 0 && tick == delay || 
	    	    delay <= 0 && Game.wasPressed(16416))
			{
			    Game.playSound(22);
                // Panel pages are three lines: a 7-line entry shows from 0, 3 and 6.
                if (lineStart + 3 < lines[0])
				{
					lineStart += 3;
					tick = 0;
					return;   //当前句子未结束
				}
				
				// At the end the speaking pair goes inactive, the lead taking mainBubble with it
				// and any other bubble its next, so the inactive branch above closes the chain.
				if (index >= lastIndex || scanIndex >= lastIndex)  //lastIndex: 最大可看的索引 
				{
					if (isLeadBubble())
					{
						hide();
						Game.mainBubble.hide();
					}
					else
					{
						hide();
						if (next != null) 
							next.hide();
					}
					return;
				}
				
				// scanIndex resumes from whichever of the two is further and moves one line on;
				// the check above keeps it within lastIndex.
				if (scanIndex < index)
				    scanIndex = index;
				++scanIndex;
				if (isLeadBubble())
				{
				    // A header with a non-'0' position keeps the line on the lead, which steps its
				    // own index.
				    if (Game.dialogLines[scanIndex].startsWith("#")
				            && Game.dialogLines[scanIndex].charAt(1) != '0')  //显示下一句
				    {
				        ++index;
                    	lineStart = 0;              
                 		tick = 0;
		             	lines = font.wrap(currentText(), 148, 0);
				        return;
				    }
				
					// Otherwise the lead hides and hands the line back to mainBubble.
					visible = false;
					Game.mainBubble.visible = true;
	
					// Switching speaker restarts the main bubble through a jump; the same speaker
					// just moves its index to the new line's first page.
					if (Game.dialogLines[scanIndex].charAt(2) != Game.dialogLines[Game.mainBubble.index].charAt(2))  //说话者不同，跳转
					{                   
						Game.mainBubble.scheduleJump(scanIndex);
					}    
					else                
					{
        				Game.mainBubble.index = scanIndex;
        				Game.mainBubble.lineStart = 0;
        				// The key that handed back is spent here, so the main bubble shows this
        				// line before it moves on.
        				Game.clearInput(16416);
					}																												                          													  
				}
				else  //NPC２以上
				{
					// For mainBubble and deeper bubbles, a non-'0' position sends the line to
					// next, opening one at scanIndex if absent (which plays the dialog sound and
					// may notify the observer), then hides this bubble.
					if (Game.dialogLines[scanIndex].startsWith("#")) //是否需要新的NPC
					{			
				        if (Game.dialogLines[scanIndex].charAt(1) != '0')
				        {
						    if (next == null)
						    {
							    next = new SpeechBubble();  
							    next.open(null, font, fromTable, scanIndex, lastIndex, delay);
							}
				            else
				            {
						        next.visible = true;
						        // A speaker change from the previous line restarts next by a jump;
						        // the same speaker just repoints it.
						        if (Game.dialogLines[scanIndex].charAt(2) != Game.dialogLines[scanIndex - 1].charAt(2))  //说话者不同时
						        { 
						            next.scheduleJump(scanIndex);
						            return;
						        }
						        else
						        {
      						        next.index = scanIndex;
      						        next.lineStart = 0;
						        }
				            }				        
	    				    visible = false; //不显示搜索到的NPC 			        						        
						    return;
				        }
        				else
				        {
					        // A '0' position line returns here: this bubble shows, next hides, and
					        // a new speaker forces a jump on this bubble.
					        if (next != null)
					        {
        				        visible = true;
					            next.visible = false;
					        }
				            if (Game.dialogLines[scanIndex].charAt(2) != Game.dialogLines[scanIndex - 1].charAt(2))  //说话者不同时
					        { //跳转到所需的NPC
  				                visible = true;  
						        scheduleJump(scanIndex);
    						    return;  //显示跳转到的文本
	    					}
        				}
				    }							   
            		// Lines without a header, and same-speaker '0' lines, move this bubble one
            		// entry on and rewrap at the panel width.
            		++index;								
                	lineStart = 0;              
                 	tick = 0;
		            lines = font.wrap(currentText(), 148, 0);  
				}
			}
        }     
	}
}
