/*
 * Moves and draws one actor on a tile grid. Kinds 0 to 2 are enemies and kind 3 is the hero, as
 * isHero checks. Positions are in pixels: spawn and setCommand turn tile indices into pixels with
 * MainDisplay.tileSizes. Each move sets endPos ahead, and position steps toward it until
 * moveToward snaps it there. updateState steps the turn, bomb-placing and fuse states, while
 * tickMove gates on frameDelays and picks each enemy's next direction on arrival at a tile. draw
 * reads the same state and stateTime and writes screen positions into the shared static
 * MainDisplay.drawPos.
 */
import javax.microedition.lcdui.Graphics;

public class Enemy
{
    public MainDisplay game;
    public Vec4 position;
    public byte state;
    /**
     * Direction index 0 to 3 into DIR_OFFSETS; it also picks the row pair in faceOffsets and the
     * hero and enemy animation index.
     */
    public byte face;
    public byte flags;
    /**
     * Counts calls since the last real step; advanceMovement and tickMove act only once it reaches
     * MainDisplay.settings.frameDelays[kind].
     */
    public int frameCounter;
    public int ticks;
    /**
     * For enemies, a sequence of four empty frames kept only for its current index; for the hero,
     * an entry of game.heroAnimations.
     */
    public FrameSequence animation;
    public int speed;
    public int cooldown;
    /**
     * Pixel target of the current move; moveToward snaps position onto it.
     */
    public Vec4 endPos;
    /**
     * Hits still needed in tryMove before the actor goes to state 10.
     */
    public byte stepsLeft;
    /**
     * Slowed steps left from a type 4 command; reaching zero restores the kind's base speed.
     */
    public int stunTicks;
    public byte kind;
    public int stateTime;
    public int tmpCount;
    /**
     * State to return to when state 12 or the fuse of state 4 ends.
     */
    public byte prevState;
    /**
     * Fuse ticks left in state 4, started from params[0][2].
     */
    public int countdown;
    /**
     * Direction given to tryMove; tickMove nudges one pixel along it early in state 10.
     */
    public byte pendingDir;
    public byte reserved;
    /**
     * -1 for none, 0 to 3 for a turn toward that face, 4 or more for a bomb request; read by
     * updateState in states 0 and 8.
     */
    public byte targetFace;
    /**
     * Last array from setCommand: bytes 0 and 1 are tile x and y, byte 2 is the command type, and
     * types 3 and 4 set byte 3 to 2.
     */
    public byte[] command;

    public Enemy(MainDisplay mainDisplay)
    {
        position = new Vec4();
        endPos = new Vec4();
        flags = 0;
        game = mainDisplay;
        targetFace = 0;
        ticks = 0;
        cooldown = 0;
        stunTicks = 0;
        stateTime = 0;
    }

    public void drawTransition(Graphics g, FrameSequence frameseq)
    {
        int clipX;
        int clipY;
        int clipHeight;
        int clipWidth;
        int offset;
        int revealHeight;
        int drawY;
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipHeight = g.getClipHeight();
        clipWidth = g.getClipWidth();
        if(stateTime < MainDisplay.settings.params[3][1])
        {
            // sink the sprite while clipping away the part that has gone down
            MainDisplay.drawPos.y += MainDisplay.settings.params[4][3];
            // The sprite sinks by 6/5 of its first frame height over params[3][1] ticks, so it is
            // fully hidden a little before that phase ends; e.g. height 20 and params[3][1] 10
            // gives offset 12 at tick 5.
            offset = (stateTime * frameseq.getFirstHeight()) * 6 / 5 / MainDisplay.settings.params[3][1];
            MainDisplay.drawPos.y += offset;
            g.setClip(clipX, MainDisplay.drawPos.y, clipWidth, frameseq.getFirstHeight() - offset);
            frameseq.paint(g, MainDisplay.drawPos);
        } else
        if(stateTime <= MainDisplay.settings.params[3][1] + MainDisplay.settings.params[3][2])
        {
            // Second phase, lasting params[3][2] ticks: reveals the first marker image at the
            // command tile from the top down on game.screenGraphics. For example, tile height 16
            // and params[3][2] 8 show 8 pixels four ticks in.
            offset = command[0] * MainDisplay.tileSizes[game.tileMode][0];
            drawY = command[1] * MainDisplay.tileSizes[game.tileMode][1];
            drawY += 10;
            revealHeight = (stateTime - MainDisplay.settings.params[3][1]) * MainDisplay.tileSizes[game.tileMode][1] / MainDisplay.settings.params[3][2];
            game.screenGraphics.setClip(clipX, drawY, clipWidth, revealHeight);
            game.screenGraphics.drawImage(game.markerImages[0], offset + MainDisplay.settings.commandOffsets[0][command[2]], drawY + MainDisplay.settings.commandOffsets[1][command[2]], Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void spawn(int posX, int posY, int enemyKind)
    {
        // Arguments are tile indices and become pixels here, so an enemy's position and endPos
        // start equal and it stands still until a move sets endPos.
        posX *= MainDisplay.tileSizes[game.tileMode][0];
        posY *= MainDisplay.tileSizes[game.tileMode][1];
        command = null;
        position.setXY(posX, posY);
        kind = (byte)enemyKind;
        endPos.setXY(posX, posY);
        ticks = 0;
        cooldown = 0;
        stunTicks = 0;
        countdown = 0;
        // One hit ends each kind except kind 2, which takes params[4][5] hits through tryMove.
        stepsLeft = 1;
        switch(enemyKind)
        {
        case 0:
        case 1:
        case 2:
            if(enemyKind == 2)
                stepsLeft = (byte)MainDisplay.settings.params[4][5];
            face = 0;
            // The empty frames only carry a frame index; draw paints the shared
            // game.enemyAnimations entry at that index.
            animation = new FrameSequence((byte)0);
            for(int frame = 0; frame < 4; frame++)
                animation.addFrame(null);
            state = 1;
            break;

        case 3:
            state = 8;
            targetFace = game.spawnFace;
            // The hero faces the spawn direction and its end position is one tile ahead, so state
            // 8 first slides it there.
            animation = game.heroAnimations[face = targetFace];
            endPos.x += (short)(DIR_OFFSETS[targetFace][0] * MainDisplay.tileSizes[game.tileMode][1]);
            endPos.y += (short)(DIR_OFFSETS[targetFace][1] * MainDisplay.tileSizes[game.tileMode][1]);
            break;
        }
        // Cleared after the hero case used it so that state 0 and 8 see no pending turn.
        targetFace = -1;
        // Kinds above 3 skip the switch and keep their previous face, state and animation, but
        // still take their speed from kindSpeeds.
        speed = game.kindSpeeds[enemyKind];
        System.out.println("new One:" + posX + "," + posY + "," + enemyKind + ",speed=" + speed + ",face=" + face + ",endpos:" + endPos.x + "," + endPos.y);
    }

    public void drawOffset()
    {
        // Adds the fifth column of faceOffsets on top of the kind's own offset; draw uses this to
        // place the fuse over the hero.
        MainDisplay.drawPos.setXY(position.x + MainDisplay.settings.faceOffsets[face * 2][kind] + MainDisplay.settings.faceOffsets[face * 2][4], position.y + MainDisplay.settings.faceOffsets[face * 2 + 1][kind] + MainDisplay.settings.faceOffsets[face * 2 + 1][4]);
    }

    public void drawBase()
    {
        // faceOffsets rows come in x,y pairs per face, with one column per kind.
        MainDisplay.drawPos.setXY(position.x + MainDisplay.settings.faceOffsets[face * 2][kind], position.y + MainDisplay.settings.faceOffsets[face * 2 + 1][kind]);
    }

    public void releaseAnimation()
    {
        // Hero animations are shared entries of game.heroAnimations and are not released here.
        if(!isHero() && animation != null)
        {
            animation.releaseAll();
            animation = null;
        }
    }

    public short scorePath(int depth, int tileX, int tileY, byte fromDir)
    {
        // Depth-first search of paths from the tile that never turn straight back. Each open
        // direction scores -1, plus the Manhattan tile distance from the tile to the player, plus
        // the best score one tile on, down to depth params[2][3]. The largest wins, so higher
        // means farther away: with params[2][3] 0, a tile 3 right and 4 below the player scores 6.
        short scores[] = new short[4];
        byte best = 0;
        for(byte dir = 0; dir < 4; dir++)
        {
            // The reverse direction keeps score 0, so it can beat blocked directions at -1 when
            // best is chosen.
            if(OPPOSITE_DIR[fromDir] == dir)
                continue;
            scores[dir] = -1;
            // face is left at the last direction tried.
            face = dir;
            if(!game.canMoveTo(this, 1, tileX, tileY))
                continue;
            if(depth < MainDisplay.settings.params[2][3])
                scores[dir] += scorePath(depth + 1, tileX + DIR_OFFSETS[dir][0], tileY + DIR_OFFSETS[dir][1], dir);
            scores[dir] += Math.abs(tileX - game.player.position.x / MainDisplay.tileSizes[game.tileMode][0]);
            scores[dir] += Math.abs(tileY - game.player.position.y / MainDisplay.tileSizes[game.tileMode][1]);
            if(scores[dir] > scores[best])
                best = dir;
        }

        return scores[best];
    }

    public boolean tryMove(int dir)
    {
        // During cooldown each call is ignored. Otherwise each call uses one of stepsLeft and
        // restarts the cooldown from params[4][4]. When none are left, the actor enters state 10,
        // aims endPos params[1][3] pixels along dir, and adds one to killCounts[kind].
        if(cooldown > 0)
            return false;
        stepsLeft--;
        if(stepsLeft > 0)
        {
            cooldown = MainDisplay.settings.params[4][4];
            return false;
        }
        state = 10;
        endPos.copyFrom(position);
        endPos.x += DIR_OFFSETS[dir][0] * MainDisplay.settings.params[1][3];
        endPos.y += DIR_OFFSETS[dir][1] * MainDisplay.settings.params[1][3];
        pendingDir = (byte)dir;
        stateTime = 0;
        stunTicks = 0;
        game.killCounts[kind]++;
        return true;
    }

    public void advanceMovement()
    {
        // frameCounter counts from 0, so with frameDelays 2 the calls see 0, 1 and 2 and only the
        // third moves: one move per delay+1 calls.
        if(frameCounter++ < MainDisplay.settings.frameDelays[kind])
        {
            return;
        } else
        {
            if(stunTicks > 0)
            {
                stunTicks--;
                if(stunTicks == 0)
                    speed = game.kindSpeeds[kind];
            }
            frameCounter = 0;
            animation.advance();
            // Moves speed pixels along face without checking endPos; both shown callers test
            // stepTowardEnd first.
            position.x += speed * DIR_OFFSETS[face][0];
            position.y += speed * DIR_OFFSETS[face][1];
            return;
        }
    }

    public static final boolean moveToward(Vec4 from, Vec4 target, byte dirX, byte dirY, int step)
    {
        if((from.x + step * dirX) * dirX >= target.x * dirX && (from.y + step * dirY) * dirY >= target.y * dirY)
        {
            from.x = target.x;
            from.y = target.y;
            return true;
        } else
        {
            return false;
        }
    }

    public boolean stepTowardEnd()
    {
        return moveToward(position, endPos, DIR_OFFSETS[face][0], DIR_OFFSETS[face][1], speed);
    }

    public boolean isNearPlayer()
    {
        // Square test in pixels: both axis gaps must be within params[2][kind].
        return Math.abs(position.x - game.player.position.x) <= MainDisplay.settings.params[2][kind] && Math.abs(position.y - game.player.position.y) <= MainDisplay.settings.params[2][kind];
    }

    public void draw(Graphics g)
    {
        if(isHero())
        {
            if(state == 10)
            {
                // Centres the explosion on the hero.
                MainDisplay.drawPos.setXY(position.x - (game.explosionAnimation.getFirstWidth() - animation.getFirstWidth()) / 2, position.y - (game.explosionAnimation.getFirstHeight() - animation.getFirstHeight()) / 2);
                game.explosionAnimation.paint(g, MainDisplay.drawPos);
                return;
            }
            if(state == 5)
            {
                g.drawImage(game.remainsImage, position.x, position.y, Graphics.TOP | Graphics.LEFT);
                return;
            }
            // Read again each frame so the hero's sequence follows its current face.
            animation = game.heroAnimations[face];
            int shiftX = 0;
            int shiftY = 0;
            boolean showFuse = false;
            drawBase();
            if(4 == state)
            {
                // The fuse shows while at most its total length of ticks have passed since
                // countdown started at params[0][2]. During the fuse's first frame, the hero is
                // drawn shifted params[1][3] pixels along its face.
                if(countdown >= 0 && MainDisplay.settings.params[0][2] - countdown <= game.fuseAnimation.getTotalLength())
                {
                    if(game.fuseAnimation.getCurrentIndex() == 0)
                    {
                        shiftX = DIR_OFFSETS[face][0] * MainDisplay.settings.params[1][3];
                        shiftY = DIR_OFFSETS[face][1] * MainDisplay.settings.params[1][3];
                    }
                    showFuse = true;
                }
            } else
            if(13 == state)
            {
                drawTransition(g, animation);
                return;
            }
            MainDisplay.drawPos.x += shiftX;
            MainDisplay.drawPos.y += shiftY;
            // Hidden on three of every six values of stateTime in state 12.
            if(state == 12 && stateTime % 6 < 3)
                return;
            animation.paint(g, MainDisplay.drawPos);
            if(showFuse)
            {
                drawOffset();
                System.out.println("cur boomim:" + game.fuseAnimation.getCurrentIndex());
                game.fuseAnimation.paint(g, MainDisplay.drawPos);
            }
        } else
        {
            // One animation per kind and face is shared by all enemies, so this enemy's own frame
            // index is copied in before painting.
            game.actorAnimation = game.enemyAnimations[kind][face];
            game.actorAnimation.setCurrentIndex(animation.getCurrentIndex());
            if(state == 10)
            {
                MainDisplay.drawPos.copyFrom(position);
                // Death runs in three steps. First the live sprite shows for params[0][5] ticks.
                // Then, until params[1][0], the death image is centred over it with deathEffect
                // frame stateTime/params[0][5]-1; after that nothing is drawn. For example,
                // params[0][5] 4 and stateTime 9 give frame 1.
                if(stateTime < MainDisplay.settings.params[0][5])
                {
                    game.actorAnimation.paint(g, MainDisplay.drawPos);
                } else
                {
                    if(stateTime > MainDisplay.settings.params[1][0])
                        return;
                    MainDisplay.drawPos.x += (game.deathImage.getWidth() - game.actorAnimation.getFirstWidth()) / 2;
                    MainDisplay.drawPos.y += (game.deathImage.getHeight() - game.actorAnimation.getFirstHeight()) / 2;
                    game.deathImage.drawAt(g, MainDisplay.drawPos);
                    int frame = stateTime / MainDisplay.settings.params[0][5] - 1;
                    if(game.deathEffect != null && frame < game.deathEffect.getCount())
                    {
                        game.deathEffect.setCurrentIndex(frame);
                        game.deathEffect.paint(g, MainDisplay.drawPos);
                    }
                }
                return;
            }
            drawBase();
            if(state == 13)
            {
                drawTransition(g, game.actorAnimation);
                return;
            }
            // blink while flashing or recovering
            if(state == 12 && stateTime % 6 < 3)
                return;
            // A running hit cooldown hides the sprite on two of every four values.
            if(cooldown > 0 && cooldown % 4 < 2)
                return;
            game.actorAnimation.paint(g, MainDisplay.drawPos);
            int itemCount = game.mapItems.size();
            // mapItems entries are byte arrays of tile x, tile y and image index; items on a
            // walking enemy's tile are drawn over it.
            if(state == 1)
            {
                int tileX = position.x / MainDisplay.tileSizes[game.tileMode][0];
                int tileY = position.y / MainDisplay.tileSizes[game.tileMode][1];
                for(int index = 0; index < itemCount; index++)
                {
                    byte item[] = (byte[])game.mapItems.elementAt(index);
                    if(item[0] == tileX && item[1] == tileY)
                        g.drawImage(game.itemImages[item[2]], position.x, position.y, Graphics.TOP | Graphics.LEFT);
                }

            }
        }
    }

    public void fixItems()
    {
        System.out.println("FixMap Items::");
        // Only marks game.mapItemsDirty.
        game.mapItemsDirty = true;
    }

    public boolean isDone()
    {
        return state == 10 || state == 6 || state == 5;
    }

    public boolean isHero()
    {
        return kind == 3;
    }

    public boolean updateState()
    {
        ticks++;
        switch(state)
        {
        case 0:
            // A turn request enters state 8 with ticks and stateTime at 100, and a bomb request
            // enters state 3. The recursive call handles the new state in the same tick and adds
            // one more to ticks, so the state-8 wait passes at once whenever params[1][1] is at
            // most 101.
            if(targetFace >= 0)
            {
                if(targetFace < 4)
                {
                    state = 8;
                    ticks = stateTime = 100;
                } else
                {
                    state = 3;
                }
                return updateState();
            }
            break;

        case 8:
            // State 8 waits until ticks reaches params[1][1], then steps as state 3 does.
            if(ticks < MainDisplay.settings.params[1][1])
                return true;
            // fall through

        case 3:
            if(stepTowardEnd())
            {
                switch(state)
                {
                case 8:
                    stateTime = 0;
                    // On arrival with a turn still pending, the actor stays in state 8. If it
                    // already faces that way, ticks jumps to the wait limit, and when
                    // game.canMoveActor agrees endPos is copied from MainDisplay.drawPos;
                    // otherwise only face changes.
                    if(targetFace >= 0)
                    {
                        if(targetFace < 4)
                        {
                            ticks = 0;
                            state = 8;
                            if(face == targetFace)
                            {
                                ticks = MainDisplay.settings.params[1][1];
                                face = targetFace;
                                if(game.canMoveActor(this))
                                    endPos.copyFrom(MainDisplay.drawPos);
                            } else
                            {
                                face = targetFace;
                            }
                            animation.advance();
                        } else
                        if(ticks >= MainDisplay.settings.params[0][3])
                        {
                            // A bomb request waits until ticks reaches params[0][3], then goes to
                            // state 3, or to 0 with no bombs left, and is cleared.
                            System.out.println("bomb:" + game.bombsLeft);
                            if(game.bombsLeft <= 0)
                            {
                                state = 0;
                            } else
                            {
                                state = 3;
                            }
                            targetFace = -1;
                        }
                    } else
                    {
                        state = 0;
                    }
                    break;

                case 3:
                    // Arrival in state 3 places a bomb if any are left: the fuse restarts at frame
                    // 0 and state 4 counts down from params[0][2].
                    if(game.bombsLeft <= 0)
                    {
                        state = 0;
                    } else
                    {
                        MainDisplay.settings.onBombPlaced();
                        state = 4;
                        game.bombPending = false;
                        game.bombCount--;
                        game.bombsLeft--;
                        game.fuseAnimation.setCurrentIndex(0);
                        countdown = MainDisplay.settings.params[0][2];
                    }
                    break;
                }
            } else
            {
                advanceMovement();
            }
            break;

        case 4:
            game.fuseAnimation.advance();
            // Post-decrement: a countdown of C lasts C+1 ticks, so 3 switches on the fourth tick,
            // when it reads 0.
            if(countdown-- <= 0)
                state = prevState;
            break;

        case 5:
            // After params[1][5] ticks, records the position in game.deadPositions and returns
            // false.
            if(ticks >= MainDisplay.settings.params[1][5])
            {
                game.deadPositions.addElement(new short[] {position.x, position.y, 0});
                return false;
            }
            return true;

        case 12:
            if(!stepTowardEnd())
                advanceMovement();
            // The flash lasts params[2][5]+1 ticks before prevState returns; at params[3][3] the
            // item map is marked dirty and the command is dropped.
            if(stateTime++ >= MainDisplay.settings.params[2][5])
            {
                state = prevState;
                return true;
            }
            if(stateTime == MainDisplay.settings.params[3][3])
            {
                fixItems();
                command = null;
            }
            break;

        case 13:
            if(stateTime++ >= MainDisplay.settings.params[3][0])
            {
                return false;
            } else
            {
                animation.advance();
                return true;
            }

        case 10:
            game.explosionAnimation.advance();
            // The explosion lasts params[1][4]+1 ticks; ticks and stateTime restart at 0 so state
            // 5 times from zero.
            if(stateTime++ >= MainDisplay.settings.params[1][4])
            {
                ticks = stateTime = 0;
                state = 5;
            }
            break;
        }
        return true;
    }

    public boolean tickMove()
    {
        ticks++;
        if(frameCounter++ < MainDisplay.settings.frameDelays[kind])
            return true;
        frameCounter = 0;
        if(cooldown > 0)
            cooldown--;
        // Not yet at endPos: moves along face, except that state 5 stays still and the first three
        // steps of state 10 nudge one pixel along pendingDir. Only state 10 goes on to its timer
        // before arriving.
        if(!stepTowardEnd())
        {
            animation.advance();
            if(!(state == 10 && stateTime < 3))
            {
                if(state != 5)
                {
                    if(stunTicks > 0)
                    {
                        stunTicks--;
                        if(stunTicks == 0)
                            speed = game.kindSpeeds[kind];
                    }
                    position.x += speed * DIR_OFFSETS[face][0];
                    position.y += speed * DIR_OFFSETS[face][1];
                }
            }
            else
            {
                position.x += DIR_OFFSETS[pendingDir][0];
                position.y += DIR_OFFSETS[pendingDir][1];
            }
            if(state != 10)
                return true;
        }
        switch(state)
        {
        case 12:
            if(stateTime++ >= MainDisplay.settings.params[2][5])
            {
                state = prevState;
                return true;
            }
            if(stateTime == MainDisplay.settings.params[3][3])
            {
                fixItems();
                command = null;
            }
            break;
        case 13:
            if(stateTime++ >= MainDisplay.settings.params[3][0])
                return false;
            animation.advance();
            break;
        case 10:
            // Here state 10 lasts until stateTime reaches params[1][0], then becomes 5 and returns
            // false.
            if(stateTime++ < MainDisplay.settings.params[1][0])
                return true;
            state = 5;
            return false;
        case 1:
        case 9:
        case 11:
            // Runs on arrival at a tile. With a non-negative speed, stepTowardEnd keeps returning
            // true while position equals endPos, so a walking enemy that is not near the player
            // waits there and checks again each step. Kind 2 switches to state 9, which scores
            // moves away from the player; the others switch to 11, which scores moves toward it.
            if(isNearPlayer() || state == 11)
            {
                if(kind == 2)
                    state = 9;
                else
                    state = 11;
                // try the directions from a random start and score them against the player's tile
                int dir = Math.abs(game.nextRandom() % 4);
                int dx = (position.x - game.player.position.x) / MainDisplay.tileSizes[game.tileMode][0];
                int dy = (position.y - game.player.position.y) / MainDisplay.tileSizes[game.tileMode][1];
                int step;
                byte scores[] = new byte[4];
                byte best = 0;
                // With sign 1, a move scores for each axis where it widens the tile gap to the
                // player; with -1, for each axis where it narrows it.
                int sign = state != 9 ? -1 : 1;
                boolean caught = false;
                for(step = 0; step < 4; step++)
                {
                    // The offset grows by 0, 1, 2 and 3, so from start d the order is d, d+1, d+3,
                    // d+2 (mod 4); for example, d 1 tries 1, 2, 0, 3, covering all four.
                    dir = (dir + step) % 4;
                    scores[dir] = -1;
                    face = (byte)dir;
                    if(!game.canMoveActor(this))
                        continue;
                    scores[dir] = 0;
                    if(Math.abs(dx + DIR_OFFSETS[dir][0]) * sign > Math.abs(dx) * sign)
                        scores[dir]++;
                    if(Math.abs(dy + DIR_OFFSETS[dir][1]) * sign > Math.abs(dy) * sign)
                        scores[dir]++;
                    if(state == 9)
                    {
                        scores[dir] += scorePath(0, position.x / MainDisplay.tileSizes[game.tileMode][0] + DIR_OFFSETS[dir][0], position.y / MainDisplay.tileSizes[game.tileMode][1] + DIR_OFFSETS[dir][1], (byte)dir);
                        continue;
                    }
                    // In state 11, the player's tile one step ahead ends the search with that
                    // face, as does a gaining direction that passes game.canPlaceActor.
                    if(dx == sign * DIR_OFFSETS[dir][0] && dy == sign * DIR_OFFSETS[dir][1])
                    {
                        System.out.println("GOT U:" + dir);
                        caught = true;
                        break;
                    }
                    if(scores[dir] > 0 && game.canPlaceActor(this))
                        break;
                }

                // Only a full pass without a break takes the best score, with ties going to the
                // higher index; state 9 never breaks.
                if(step >= 4)
                {
                    for(step = 1; step < 4; step++)
                        if(scores[step] >= scores[best])
                            best = (byte)step;

                    face = best;
                }
                // endPos moves one tile along the chosen face only if game.canMoveActor allows it.
                if(game.canMoveActor(this))
                {
                    endPos.x += MainDisplay.tileSizes[game.tileMode][0] * DIR_OFFSETS[face][0];
                    endPos.y += MainDisplay.tileSizes[game.tileMode][1] * DIR_OFFSETS[face][1];
                    if(caught)
                        System.out.println("GOT U haha:" + face);
                }
            }
            break;
        }
        return true;
    }

    public void setCommand(byte[] newCommand)
    {
        command = newCommand;
        switch(newCommand[2])
        {
        case 2:
            state = 13;
            stateTime = 0;
            endPos.setXY(newCommand[0] * MainDisplay.tileSizes[game.tileMode][0], newCommand[1] * MainDisplay.tileSizes[game.tileMode][1]);
            position.setXY(endPos.x, endPos.y);
            break;

        case 3:
            prevState = state;
            state = 12;
            stateTime = 0;
            newCommand[3] = 2;
            endPos.setXY(newCommand[0] * MainDisplay.tileSizes[game.tileMode][0], newCommand[1] * MainDisplay.tileSizes[game.tileMode][1]);
            position.setXY(endPos.x, endPos.y);
            fixItems();
            break;

        case 4:
            stunTicks = MainDisplay.settings.params[3][4];
            speed = MainDisplay.settings.params[3][5] * speed / 100;
            if(speed == 0)
                speed = 1;
            newCommand[3] = 2;
            fixItems();
            break;
        }
    }

    public static final int KEY_CODES[] = {
        15, 12, 14, 13, 3
    };
    public static final byte DIR_DOWN = 0;
    public static final byte DIR_WEST = 1;
    public static final byte DIR_UP = 2;
    public static final byte DIR_EAST = 3;
    /**
     * Unit steps per face in screen coordinates with y growing downward: 0 down, 1 left, 2 up, 3
     * right; row 4 does not move.
     */
    public static final byte DIR_OFFSETS[][] = {
        {
            0, 1
        }, {
            -1, 0
        }, {
            0, -1
        }, {
            1, 0
        }, {
            0, 0
        }
    };
    public static final byte FACE_TABLE[][] = {
        {
            2, 3, 1, -1
        }, {
            3, 2, 0, 1
        }, {
            2, 3, 1, 1
        }, {
            3, 2, 0, -1
        }
    };
    /**
     * Reverse of each face, for example 1 (left) gives 3 (right).
     */
    public static final byte OPPOSITE_DIR[] = {
        2, 3, 0, 1
    };
    public static final int ANGLES_REVERSED[] = {
        180, 90, 0, 270
    };
    public static final int ANGLES[] = {
        0, 90, 180, 270
    };
    /**
     * Named state values; the code above uses the numbers directly.
     */
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_WALK = 1;
    public static final byte STATE_TURN = 2;
    public static final byte STATE_SPAWN = 3;
    public static final byte STATE_STUN = 4;
    public static final byte STATE_DEAD = 5;
    public static final byte STATE_FLEE = 6;
    public static final byte STATE_CHASE = 7;
    public static final byte STATE_BOMB_WAIT = 8;
    public static final byte STATE_EXPLODE = 9;
    public static final byte STATE_END = 10;
    public static final byte STATE_HIT = 11;
    public static final byte STATE_FLASH = 12;
    public static final byte STATE_LEAVE = 13;
    public static final byte STATE_RESET = 14;

}
