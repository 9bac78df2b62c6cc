import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   /** initial step*/
   private final int[] step = new int[]{1};

   public static short frameOffsetX[], frameOffsetY[];
   public static Image[] images;
   public static int[] frameIndexes;
   public static int hudX;
   public static int spriteBase;
   public static int boardWidth, boardHeight;
   public static int ammoCount;
   public static int baseFrameCount;
   public static Image[] overlayImages;
   public static short[] animTable;
   public static int[] animIndexes;

   //current state
   private Sprite player; //player
   private final int[] comboCounts; //frame sequence
   private int eventCount; //index into the frame sequence
   private final int[] dropSpeeds, bulletPatterns; //frame and bullet tables per direction
   private byte[] levelData;
   private Sprite[] linkedSprites, coins; //linked sprite pairs
   private int linkedCount; //total number
   private int[] linkOffsetsX, linkOffsetsX2; //relative locations
   private int bestScore2, bestLines, bestLevel; //vertical offsets of linked sprites
   private int boundBottom, mapHeight;
   private int scrollSpeed; //screen moving speed

  /**
   * update left linked sprite
   *
   * sprite - instance
   */
  private void updateLinkedLeft (Sprite sprite) {

      //locals
      final int ID = sprite.getSlot (0); //type
      final int RND = sprite.getSlot (2); //tick

      //walking types
      if ( ID == 0 || ID == 1) {

          //change frame
          if ((RND & 0x01) == 0) sprite.frameIndex = 0;
                      else sprite.frameIndex = 1;

          //horizontal movement while ground stays below
          if (sprite.x > player.x + 2
                  && !isSolid (sprite.x, sprite.getCenterY ())
                  && isSolid (sprite.x, sprite.getCenterY ()+ sprite.height)) {

              //moving
              sprite.x -= step[0];

          } else if (sprite.getCenterX () < player.getCenterX ()
                  && !isSolid (sprite.x + sprite.width, sprite.getCenterY ())
                  && isSolid (sprite.x + sprite.width, sprite.getCenterY ()+ sprite.height)) {

              //moving
              sprite.x += step[0];
          }
      }

      //general
      sprite.x -= scrollSpeed;

      if (ID == 0) {

          //cycle
          for (int i = 0; i < linkedCount; i++) {

              //matching pair
              if (linkedSprites[i] == sprite && coins[i] != null) {

                  final Sprite MINOR = coins[i];

                  //direction from the linked sprite to the player
                  int location = coins[i].directionTo (player);

                  //place linked sprite
                  switch (location) {

                      case 0:

                              MINOR.frameIndex = 2;
                              sprite.colorIndex = 0;
                              MINOR.setCenter (sprite.getCenterX ()+ linkOffsetsX[2], sprite.getCenterY ()+ bestScore2);
                              break;

                      case 1:
                      case 2:

                              MINOR.frameIndex = 3;
                              sprite.colorIndex = 1;
                              MINOR.setCenter (sprite.getCenterX ()+ linkOffsetsX[0], sprite.getCenterY ()+ bestScore2);
                              break;

                      case 3: case 4: case 5: case 6:

                              MINOR.frameIndex = 4;
                              sprite.colorIndex = 1;
                              MINOR.setCenter (sprite.getCenterX ()+ linkOffsetsX[1], sprite.getCenterY ()+ bestScore2);
                              break;

                      case 7: case 8: case 9:

                              MINOR.frameIndex = 0;
                              sprite.colorIndex = 0;
                              MINOR.setCenter (sprite.getCenterX ()+ linkOffsetsX[4], sprite.getCenterY ()+ bestScore2);
                              break;

                      case 10: case 11:

                              MINOR.frameIndex = 1;
                              sprite.colorIndex = 0;
                              MINOR.setCenter (sprite.getCenterX ()+ linkOffsetsX[3], sprite.getCenterY ()+ bestScore2);
                              break;
                  }

                  //weapons
                  if ((RND & 0x1f) == 0) {

                      Sprite bullet = null;

                      //select
                      switch (location) {

                          case 0:

                                  if ((bullet = spawnBullet( 5
                                          , MINOR.getCenterX ()+ 3 , MINOR.getCenterY ()
                                          , 0, -5)) != null) {

                                      bullet.colorIndex = 4;
                                      bullet.x += 7;
                                  }
                                  break;

                         case 1:
                          case 2:
                              bullet = spawnBullet( 6
                                      , MINOR.getCenterX (), MINOR.getCenterY ()
                                      , 3, -3);

                              if ( bullet != null)
                                  bullet.colorIndex = 1;
                              break;

                          case 3: case 4: case 5: case 6:
                              if ((bullet = spawnBullet( 5
                                          , MINOR.getCenterX (), MINOR.getCenterY ()
                                          , 5, 0)) != null) {

                                      bullet.colorIndex = 1;
                                }
                                break;

                          case 7: case 8: case 9:
                                  if ((bullet = spawnBullet( 5
                                          , MINOR.getCenterX (), MINOR.getCenterY ()
                                          , -5, 0)) != null) {

                                      bullet.colorIndex = 0;
                                  }
                                  break;

                          case 10: case 11:
                                  if ((bullet = spawnBullet( 6
                                          , MINOR.getCenterX (), MINOR.getCenterY ()
                                          , -3, -3)) != null) {

                                      bullet.colorIndex = 0;
                                  }
                                  break;
                      }
                  } //close (RND & 0x1f) == 0
              }
          } //close cycle

      } else if (ID == 1) {

          //cycle
          for (int i = 0; i < linkedCount; i++) {

              //matching pair
              if (linkedSprites[i] == sprite && coins[i] != null) {

                  Sprite MINOR = coins[i];
                  //direction from the linked sprite to the player
                  int location = coins[i].directionTo (player);

                  //place linked sprite
                  switch (location) {

                      case 0:

                              MINOR.frameIndex = 2;
                              MINOR.colorIndex = 0;
                              sprite.colorIndex = 0;
                              MINOR.setCenter (sprite.getCenterX ()+ linkOffsetsX2[0], sprite.getCenterY ()+ bestLevel);
                              break;

                      case 1:
                      case 2:

                              MINOR.frameIndex = 1;
                              MINOR.colorIndex = 1;
                              sprite.colorIndex = 1;
                              MINOR.setCenter (sprite.getCenterX ()+ linkOffsetsX2[1], sprite.getCenterY ()+ bestLevel);
                              break;

                      case 3: case 4: case 5: case 6:

                              MINOR.frameIndex = 0;
                              MINOR.colorIndex = 1;
                              sprite.colorIndex = 1;
                              MINOR.setCenter (sprite.getCenterX ()+ linkOffsetsX2[2], sprite.getCenterY ()+ bestLevel);
                              break;

                      case 7: case 8: case 9:

                              MINOR.frameIndex = 0;
                              MINOR.colorIndex = 0;
                              sprite.colorIndex = 0;
                              MINOR.setCenter (sprite.getCenterX ()+ linkOffsetsX2[3], sprite.getCenterY ()+ bestLevel);
                              break;

                      case 10: case 11:

                              MINOR.frameIndex = 1;
                              MINOR.colorIndex = 0;
                              sprite.colorIndex = 0;
                              MINOR.setCenter (sprite.getCenterX ()+ linkOffsetsX2[4], sprite.getCenterY ()+ bestLevel);
                              break;
                  }

                  //weapons
                  if ((RND & 0x1f) == 0) {

                      Sprite bullet = null;

                      //select
                      switch (location) {

                          case 0:

                                  if ((bullet = spawnBullet( 5
                                          , MINOR.getCenterX ()+ 3 , MINOR.getCenterY ()
                                          , 0, -5)) != null) {

                                      bullet.colorIndex = 4;
                                      bullet.x += 7;
                                  }
                                  break;


                          case 1:
                          case 2:

                              bullet = spawnBullet( 6
                                      , MINOR.getCenterX (), MINOR.getCenterY ()
                                      , 3, -3);

                              if ( bullet != null)
                                  bullet.colorIndex = 1;
                              break;

                          case 3: case 4: case 5: case 6:
                              if ((bullet = spawnBullet( 5
                                           , MINOR.getCenterX (), MINOR.getCenterY ()
                                           , 5, 0)) != null) {

                                       bullet.colorIndex = 1;
                                  }
                                  break;

                          case 7: case 8: case 9:
                                  if ((bullet = spawnBullet( 5
                                             , MINOR.getCenterX (), MINOR.getCenterY ()
                                             , -5, 0)) != null) {

                                         bullet.colorIndex = 0;
                                   }
                                   break;

                          case 10: case 11:
                                  if ((bullet = spawnBullet( 6
                                           , MINOR.getCenterX (), MINOR.getCenterY ()
                                           , -3, -3)) != null) {

                                      bullet.colorIndex = 0;
                                  }
                                  break;
                      }
                  } //close (RND & 0x1f) == 0
              }
           } //close cycle

      } else if (ID == 2) {

          //update animation
          sprite.frameIndex = 2;

          //cycle
          for (int i = 0; i < linkedCount; i++) {

              //matching pair
              if (linkedSprites[i] == sprite && coins[i] != null) {

                  final Sprite MINOR = coins[i];

                  MINOR.setCenter (sprite.getCenterX (), sprite.getCenterY ()- 5);

                  if ((sprite.getSlot (4)) == 0) {

                      MINOR.frameIndex = 2;
                  } else {

                      MINOR.frameIndex = 3;
                  }
              }
           } //close cycle

           //switch type once on screen
           if (sprite.x < 127)
               sprite.exchangeSlot ( 0
                    , sprite.getSlot (4));
      }
  }

  /**
   * update right linked sprite
   *
   * sprite - instance
   */
  private void updateLinkedRight (Sprite sprite) {

      //locals
      final int ID = sprite.getSlot (0);
      final int RND = sprite.getSlot (2);

      //moving types
      if ( ID == 0 || ID == 1) {

          //change frame
          if ((RND & 0x01) == 0) sprite.frameIndex = 0;
                      else sprite.frameIndex = 1;

          //general
          sprite.x -= scrollSpeed;
          sprite.move ();

          //horizontal movement
          if (sprite.getCenterX () > player.getCenterX ()+ 44) {

              sprite.dx = -3;

          } else if (sprite.getCenterX () >= player.getCenterX ()- 44 && sprite.x >= 2) {

              if (nextRandomByte () < 60) sprite.dx = 0;

          } else sprite.dx = 3;

          //vertical movement
          if (sprite.y < player.y + player.height) {

              if (sprite.y + sprite.height < ( mapHeight << 4)) {

                  if (nextRandomByte () < 50) {

                      sprite.dy = 2;
                  }
              } else {

                  sprite.dy = 0;
              }
          } else if (sprite.y > player.y + (player.height << 1)) {

              if (nextRandomByte () < 50) {

                  sprite.dy = -2;
              } else {

                  sprite.dy = 0;
              }
          }

          //bypass
          if (isBlocked (sprite)) {

              reverseDirection (sprite);
          }
      }

      if (ID == 0) {

          //cycle
          for (int i = 0; i < linkedCount; i++) {

              //matching pair
              if (linkedSprites[i] == sprite && coins[i] != null) {

                  Sprite MINOR = coins[i];
                  //direction from the linked sprite to the player
                  int location = coins[i].directionTo (player);

                  //place linked sprite
                  switch (location) {

                      case 0:

                              MINOR.frameIndex = 2;
                              sprite.colorIndex = 0;
                              MINOR.setCenter (sprite.getCenterX ()+ linkOffsetsX[2], sprite.getCenterY ()+ bestLines);
                              break;

                      case 1:
                      case 2:

                              MINOR.frameIndex = 3;
                              sprite.colorIndex = 1;
                              MINOR.setCenter (sprite.getCenterX ()+ linkOffsetsX[0], sprite.getCenterY ()+ bestLines);
                              break;

                      case 3: case 4: case 5:

                              MINOR.frameIndex = 4;
                              sprite.colorIndex = 1;
                              MINOR.setCenter (sprite.getCenterX ()+ linkOffsetsX[1], sprite.getCenterY ()+ bestLines);
                              break;

                      case 6: case 7: case 8: case 9:

                              MINOR.frameIndex = 0;
                              sprite.colorIndex = 0;
                              MINOR.setCenter (sprite.getCenterX ()+ linkOffsetsX[4], sprite.getCenterY ()+ bestLines);
                              break;

                      case 10: case 11:

                              MINOR.frameIndex = 1;
                              sprite.colorIndex = 0;
                              MINOR.setCenter (sprite.getCenterX ()+ linkOffsetsX[3], sprite.getCenterY ()+ bestLines);
                              break;
                  }

                  //weapons
                  if ((RND & 0x1f) == 0) {

                      Sprite bullet = null;

                      //select
                      switch (location) {

                             case 0:

                                    if ((bullet = spawnBullet( 5
                                          , MINOR.getCenterX ()+ 3 , MINOR.getCenterY ()
                                          , 0, -5)) != null) {

                                      bullet.colorIndex = 4;
                                      bullet.x += 7;
                                    }
                                    break;

                            case 1:
                            case 2:

                                   bullet = spawnBullet( 6
                                           , MINOR.getCenterX (), MINOR.getCenterY ()
                                           , 3, -3);

                                    if ( bullet != null)
                                        bullet.colorIndex = 1;
                                    break;

                            case 3: case 4: case 5:

                                   if ( (bullet = spawnBullet( 5
                                            , MINOR.getCenterX (), MINOR.getCenterY ()
                                            , 5, 0)) != null) {

                                       bullet.colorIndex = 1;
                                   }
                                   break;

                            case 6: case 7: case 8: case 9:
                                    if ((bullet = spawnBullet( 5
                                            , MINOR.getCenterX (), MINOR.getCenterY ()
                                            , -5, 0)) != null) {

                                        bullet.colorIndex = 0;
                                    }
                                    break;

                            case 10: case 11:
                                    if ((bullet = spawnBullet( 6
                                             , MINOR.getCenterX (), MINOR.getCenterY ()
                                             , -3, -3)) != null) {

                                         bullet.colorIndex = 0;
                                    }
                                    break;
                        }
                    } //close (RND & 0x1f) == 0
                }
            } //close cycle

       } else if (ID == 1) {

             //cycle
             for (int i = 0; i < linkedCount; i++) {

                 //matching pair
                 if (linkedSprites[i] == sprite && coins[i] != null) {

                     Sprite MINOR = coins[i];
                     //direction from the linked sprite to the player
                     int location = coins[i].directionTo (player);

                     //place linked sprite
                     switch (location) {

                         case 0:

                                 MINOR.frameIndex = 2;
                                 MINOR.colorIndex = 0;
                                 sprite.colorIndex = 0;
                                 MINOR.setCenter (sprite.getCenterX ()+ linkOffsetsX2[0], sprite.getCenterY ()+ boundBottom);
                                 break;

                         case 1:
                         case 2:

                                 MINOR.frameIndex = 1;
                                 MINOR.colorIndex = 1;
                                 sprite.colorIndex = 1;
                                 MINOR.setCenter (sprite.getCenterX ()+ linkOffsetsX2[1], sprite.getCenterY ()+ boundBottom);
                                 break;

                         case 3: case 4: case 5:

                                 MINOR.frameIndex = 0;
                                 MINOR.colorIndex = 1;
                                 sprite.colorIndex = 1;
                                 MINOR.setCenter (sprite.getCenterX ()+ linkOffsetsX2[2], sprite.getCenterY ()+ boundBottom);
                                 break;

                         case 6: case 7: case 8: case 9:

                                 MINOR.frameIndex = 0;
                                 MINOR.colorIndex = 0;
                                 sprite.colorIndex = 0;
                                 MINOR.setCenter (sprite.getCenterX ()+ linkOffsetsX2[3], sprite.getCenterY ()+ boundBottom);
                                 break;

                         case 10: case 11:

                                 MINOR.frameIndex = 1;
                                 MINOR.colorIndex = 0;
                                 sprite.colorIndex = 0;
                                 MINOR.setCenter (sprite.getCenterX ()+ linkOffsetsX2[4], sprite.getCenterY ()+ boundBottom);
                                 break;
                     }

                     //weapons
                     if ((RND & 0x1f) == 0) {

                         Sprite bullet = null;

                         //select
                         switch (location) {

                             case 0:

                                     if ((bullet = spawnBullet( 5
                                              , MINOR.getCenterX ()+ 3 , MINOR.getCenterY ()
                                              , 0, -5)) != null) {

                                         bullet.colorIndex = 4;
                                         bullet.x += 7;
                                    }
                                    break;

                            case 1:
                            case 2:

                                   bullet = spawnBullet( 6
                                          , MINOR.getCenterX (), MINOR.getCenterY ()
                                          , 3, -3);

                                    if ( bullet != null)
                                        bullet.colorIndex = 1;
                                    break;

                            case 3: case 4: case 5:

                                   if ( (bullet = spawnBullet( 5
                                           , MINOR.getCenterX (), MINOR.getCenterY ()
                                           , 5, 0)) != null) {

                                         bullet.colorIndex = 1;
                                   }
                                   break;

                            case 6: case 7: case 8: case 9:
                                    if ((bullet = spawnBullet( 5
                                            , MINOR.getCenterX (), MINOR.getCenterY ()
                                            , -5, 0)) != null) {

                                        bullet.colorIndex = 0;
                                    }
                                    break;

                            case 10: case 11:
                                    if ((bullet = spawnBullet( 6
                                             , MINOR.getCenterX (), MINOR.getCenterY ()
                                             , -3, -3)) != null) {

                                        bullet.colorIndex = 0;
                                    }
                                    break;
                         }
                     } //close (RND & 0x1f) == 0
                 }
             } //close cycle

      } else if (ID == 2) {

          //update animation
          if ((RND & 0x01) == 0) {

              sprite.frameIndex = 2;
          } else {

              sprite.frameIndex = 3;
          }

          //horizontal
          sprite.x -= scrollSpeed;

          //cycle
          for (int i = 0; i < linkedCount; i++) {

              //matching pair
              if (linkedSprites[i] == sprite && coins[i] != null) {

                   Sprite MINOR = coins[i];

                   MINOR.setCenter (sprite.getCenterX (), sprite.getCenterY ()- 5);

                   if ((sprite.getSlot (4)) == 0) {

                       MINOR.frameIndex = 2;
                   } else {

                       MINOR.frameIndex = 3;
                   }
              }
          } //close cycle

          //switch type once on screen
          if (sprite.x < 127)
              sprite.exchangeSlot ( 0
                  , sprite.getSlot (4));
      }
  }

  /**
   * update sprite that follows the player and fires at it
   *
   * sprite - instance
   */
  private void updateFlyer (Sprite sprite) {

      //locals
      final int RND = sprite.getSlot (2);

      //bypass
      if (isBlocked (sprite)) {

          //bypass
          reverseDirection (sprite);
      }

      //horizontal movement
      if (sprite.getCenterX () > player.getCenterX ()+ 44) {

          sprite.dx = -3;

      } else if (sprite.getCenterX () >= player.getCenterX ()- 44 && sprite.x >= 2) {

          if (nextRandomByte () < 60) sprite.dx = 0;

      } else sprite.dx = 3;

      //vertical movement
      if (Math.abs (sprite.getCenterY ()- player.getCenterY ()) > 44) {

          if (sprite.y > player.y) sprite.dy = -2;
                             else sprite.dy = 2;
      } else {

          sprite.dy = 0;
      }

      //bypass
      if (isBlocked (sprite)) {

          //bypass
          reverseDirection (sprite);
      }

      //change frame
      if (sprite.dx == 0) {

          //front
          sprite.frameIndex = 1;
      } else {

          //side
          sprite.frameIndex = 0;
      }

      //orientation
      if (sprite.dx < 0) sprite.colorIndex = 0;
      else if (sprite.dx > 0) sprite.colorIndex = 1;

      Sprite bullet = null;
      //create bullet every 64 ticks
      if ((RND & 0x3f) == 0
          && (bullet = spawnEnemy( 8
                                 , levelData[sprite.imageIndex- spriteBase] //color
                                 , sprite.getCenterX (), sprite.getCenterY ()
                                 , 0, 0)) != null) {

          //update image
          bullet.colorIndex = 0;
          //update direction
          bullet.setSpeedTowards (player, 4);
          //reset tick
          bullet.exchangeSlot (2, 0);
      }

      //general
      sprite.x -= scrollSpeed;
      sprite.move ();
  }

  /**
   * update bursting sprite
   *
   * sprite - instance
   */
  private void updateBurst (Sprite sprite) {

    //locals
    final int TICK = sprite.getSlot (2);

    //update vars
    if (TICK == 15) {

      //reset movement
      sprite.dx = 0;
      sprite.dy = 0;
    }

    //change frame
    if (TICK > 15 && (TICK & 0x01) == 0) {

      //one
      sprite.frameIndex = 1;
    } else if (TICK > 15 && (TICK & 0x01) == 1) {

      //two
      sprite.frameIndex = 2;
    }

    //burst
    if ((sprite.distanceSquaredTo (player) < 400 //radius 20
        || TICK > 45)
        && sprite.frameIndex != 0) {

  		//fire four bullets, straight or diagonal
  		if (nextRandomByte () < 128) {

        //create directions
        spawnBullet( 3
                   , sprite.x, sprite.y
                   , +4, 0);
        //create directions
            spawnBullet( 3
                   , sprite.x, sprite.y
                   , -4, 0);
        //create directions
        spawnBullet( 3
                   , sprite.x, sprite.y
                   , 0, +4);
        //create directions
        spawnBullet( 3
                   , sprite.x, sprite.y
                   , 0, -4);
  		} else {

        //create directions
      spawnBullet( 3
                , sprite.x, sprite.y
                , 3, -3);
      //create directions
      spawnBullet( 3
                , sprite.x, sprite.y
                , 3, +3);
      //create directions
      spawnBullet( 3
                , sprite.x, sprite.y
                , -3, +3);
      //create directions
      spawnBullet( 3
                , sprite.x, sprite.y
                , -3, -3);
      }

  		//stop rolling
  		sprite.frameCount = 0;
  		sprite.dx = 0;
  		sprite.dy = 0;
    }

    //general
    sprite.x -= scrollSpeed;
    sprite.move ();
  }

  /**
   * update random moving sprite
   *
   * sprite - instance
   */
  private void randomizeDirection (Sprite sprite) {

  	//bypass
  	if (isBlocked (sprite)) {

  		//locals
  		int samples = 0;
      //register
  		if (sprite.dx != 0) samples = Math.abs (sprite.dx);
  		                else samples = Math.abs (sprite.dy);

      //zero directions
  		sprite.dx = 0;
  		sprite.dy = 0;

      //randomize directions
      int val = nextRandomByte ();
      if (val < 64) sprite.dx = -samples;
      else if (val < 128) sprite.dx = samples;
      else if (val < 192) sprite.dy = -samples;
      else sprite.dy = samples;
	   }

     //general
     sprite.x -= scrollSpeed;
  	 sprite.move ();

     //update index
     if (eventCount < comboCounts.length- 1) ++eventCount;
     else eventCount = 0;

     //update image
     sprite.frameIndex = comboCounts[eventCount];

     //update color
     if (eventCount == 2 || eventCount == 5) {

       sprite.colorIndex = 1;
   } else sprite.colorIndex = 0;
  }

  /**
   * update sprite that turns to the player and fires
   *
   * sprite - instance
   */
  private void updatePlatform (Sprite sprite) {

      //locals
      final int ID = sprite.getSlot (0);
      final int RND = sprite.getSlot (2);

      //identity
      switch (ID) {

        case 0:

              //general
              sprite.x -= scrollSpeed;

              //bullets
              if ((RND & 0x03) == 0) {

                  //index
                  int location = sprite.directionTo (player);

                  //set image
                  sprite.frameIndex = dropSpeeds[(location << 1)];
                  sprite.colorIndex = dropSpeeds[(location << 1)+ 1];

                  Sprite weapon = null;
                  //generate bullets every 16 ticks
                  if ((RND & 0x0f) == 0
                      && (weapon = spawnBullet( bulletPatterns[location << 2]
                                              , sprite.getCenterX (), sprite.getCenterY ()
                                              , bulletPatterns[(location << 2)+ 2], bulletPatterns[(location << 2)+ 3])) != null
                      ) {

                          //shift
                          weapon.colorIndex = bulletPatterns[(location << 2)+ 1];

                          if (location == 0 || location == 6) {

                            //adjust
                            weapon.x += 7;
                          }
                  }
              }

              break;

          case 1:

              //general
              sprite.x -= scrollSpeed;

              if (sprite.x < 127) {

                  //set orientation image
                  sprite.frameIndex = 2;
                  //update value
                  sprite.exchangeSlot (0, 0);
              } else if (sprite.x < 129) {

                //set orientation image
                sprite.frameIndex = 1;
              }
              break;
      }
  }

  /**
   * update sprite that stops and spawns other sprites
   *
   * sprite - instance
   */
  private void updateItem (Sprite sprite) {

          //locals
          final int ID = sprite.getSlot (0);
          final int TICK = sprite.getSlot (2);

          //events
          if (TICK < 33) {

              //flag
              if (TICK == 32) {

                  //animate
                  sprite.colorIndex = 1;
                  //stop
                  sprite.dx = 0;
              } else {

                  //move forward
                  sprite.dx = -2;
              }
          } else if (TICK > 32 && TICK < 48) {

              Sprite generator = null;

              //create
              if ((TICK & 0x03) == 0) {

                  int val = nextRandomByte ();
                  //choose speed
                  if (val < 80) val = 2;
                  else if (val < 160) val = 4;
                  else val = 7;

                  //identity
                  switch (ID) {

                      case 0:

                            //create
                            if ((generator = spawnEnemy ( 2
                                , levelData[2] //color
                                , sprite.x, sprite.getCenterY ()
                                , val, 3)) != null) {

                                //identity
                                generator.exchangeSlot (0, 0);
                                generator.exchangeSlot (2, 0);
                                generator.exchangeSlot (1, 0);
                                generator.exchangeSlot (3, TICK- 16);
                                //color
                                generator.colorIndex = 0;
                            }
                            break;

                        case 1:

                            //create
                            if ((generator = spawnEnemy ( 8
                                , levelData[8] //color
                                , sprite.x, sprite.getCenterY ()
                                , val, 3)) != null) {

                                //identity
                                generator.exchangeSlot (0, 0);
                                generator.exchangeSlot (2, 0);
                                generator.exchangeSlot (1, 0);
                                generator.exchangeSlot (3, TICK- 16);
                                //color
                                generator.colorIndex = 0;
                            }
                          break;
                      }
                  }
          } else if (TICK == 48) {

              //fly backward
              sprite.dx = 3;
          }

          //animation
          sprite.advanceFrame ();
          //horizontal
          sprite.x -= scrollSpeed;
          //update
          sprite.move ();
  }
}
