import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	
    private int stage = 0;
    
    private final int[] laneMaxHealth = { 15, 14, 13 };
    private final int[] laneFrameBase = { 3, 4, 5 };
    
    private boolean paused = false;
    private int actionCooldown = 0;
    
    private int level = 0;
    private int phase;
    private int frameCounter;
    
    public static short[] primaryTable;
    public static short[] secondaryTable;
    public static Image[] images;
    public static int[] frameIndexes;
	
	public static int hudX;
	public static int spriteBase;
	public static int boardWidth;
	public static int boardHeight;
	public static int pickupBase;
	public static int baseFrameCount;
	
	public static Image[] overlayImages;
	public static short[] kickTableB;
	public static short[] animTable;
	public static int[] animIndexes;
	private Sprite[][] spriteGroups;
	private int[] groupCounts;
	private Sprite player;
	private int ammo2;
	private int fireTimer;
	private Sprite[] cornerSprites;
	private Sprite[] edgeSprites;
	private Sprite[] fireSprites;
	private Sprite[] bombSprites;
	private Sprite bossShot;
	private final int[] bossPattern;
	private int ammo;
	private final byte[] directionFlags;
	private final byte[] colorIndexes;
	private boolean gameOver2;
	private boolean levelClear;
	private boolean inGame;
	private boolean loading;
	private final int[] angleTable;
	private Sprite[] linkedSprites;
	private Sprite[] coins;
	private int linkedCount;
	private int mapHeight;
	private int cameraY;
	private int scrollSpeed;
	public static int[] scoreTable;
	private Sprite[] attachedSprites;
	private int[] attachedKinds;
	private int continues;

    
    private void updateShots() {
    	for (int cycle2 = groupCounts[4] - 1; cycle2 >= 0; --cycle2) {
    		Sprite sprite2;
    		if (!(sprite2 = spriteGroups[4][cycle2]).isOffScreen(mapHeight << 4) && sprite2.frameCount > 0) {
	    		if (sprite2.imageIndex == boardWidth + 3) {
	    			sprite2.x -= scrollSpeed;
	    			if (sprite2.x < 127) {
	    				sprite2.x = -100;
	    			} else if (sprite2.x < 129) {
	    				sprite2.frameIndex = 2;
	    			} else if (sprite2.x < 132) {
	    				sprite2.frameIndex = 1;
	    			}
	    		} else if (sprite2.imageIndex == boardWidth + 1) {
	    			--sprite2.frameCount;
	    			sprite2.setCenter(player.getCenterX(), player.getCenterY());
	    			sprite2.advanceFrame();
	    		} else if (stage == 1 && fireTimer > 0 && (sprite2.imageIndex == baseFrameCount || sprite2.imageIndex == baseFrameCount + 1)) {
	    			int centerX;
	    			if (fireTimer > 17 && (fireTimer & 1) == 0) {
	    				centerX = nextRandomByte();
	    				int centerY = nextRandomByte();
	    				Sprite sprite3 = spawnEffect(baseFrameCount - boardWidth + 2, (centerX > 176) ? (centerX - 176) : centerX, (centerY > 176) ? (cameraY + centerY - 176) : (cameraY + centerY), 0, 0);
	    				if (sprite3 != null && bossShot != null) {
	    					sprite3.setSpeedTowards(bossShot, centerX >> 3);
	    				}
	    			}
	    			if (fireTimer > 10 && sprite2.imageIndex == baseFrameCount) {
	    				sprite2.advanceFrame();
	    				if (fireTimer == 31) {
	    					bossShot = spawnEffect(baseFrameCount - boardWidth + 1, sprite2.getCenterX(), sprite2.getCenterY() - 10, 0, 0);
	    				}
	    			} else if (fireTimer == 10 && sprite2.imageIndex == baseFrameCount) {
	    				sprite2.frameCount = 0;
	    			}
	    			if (fireTimer > 14 && sprite2.imageIndex == baseFrameCount + 1) {
	    				if ((fireTimer & 3) < 2) {
	    					++sprite2.y;
	    				} else {
	    					--sprite2.y;
	    				}
	    			} else if (fireTimer < 15 && sprite2.imageIndex == baseFrameCount + 1) {
	    				if ((fireTimer & 1) == 0) {
	    					--sprite2.frameCount;
	    					sprite2.advanceFrame();
	    				}
	    				if (fireTimer == 11) {
	    					// burst of 12 shots, four table entries per shot
	    					for (centerX = 0; centerX < 12; ++centerX) {
	    						Sprite sprite4;
	    						if ((sprite4 = spawnPlayerShot(bossPattern[(centerX << 2) + 2], bossShot.getCenterX(), bossShot.getCenterY(), bossPattern[centerX << 2], bossPattern[(centerX << 2) + 1])) != null) {
	    							sprite4.colorIndex = bossPattern[(centerX << 2) + 3];
	    						}
	    					}
	    				}
	    			}
	    		} else if (stage == 0 && fireTimer > 0 && sprite2.imageIndex >= baseFrameCount && sprite2.imageIndex < baseFrameCount + 4) {
	    			int nextFrame;
	    			if ((nextFrame = sprite2.imageIndex + 1) == baseFrameCount + 4) {
	    				nextFrame = baseFrameCount;
	    			}
	    			sprite2.init(nextFrame, sprite2.getCenterX(), sprite2.getCenterY(), sprite2.dx, sprite2.dy, 10);
	    			sprite2.move();
	    		} else {
	    			if (sprite2.imageIndex < baseFrameCount || stage != 0) {
	    				--sprite2.frameCount;
	    			}
	    			sprite2.move();
	    			sprite2.advanceFrame();
	    		}
    		} else if (sprite2.imageIndex == boardWidth + 3 || (stage == 0 && sprite2.imageIndex >= baseFrameCount)) {
	    		if (sprite2.imageIndex > boardWidth + 8 && sprite2.x + sprite2.width > 0) {
	    			sprite2.move();
	    		} else if (sprite2.x + sprite2.width < 0) {
	    			this.removeSprite(4, cycle2);
	    		} else {
	    			sprite2.x -= scrollSpeed;
	    		}
    		} else {
    			this.removeSprite(4, cycle2);
    		}
    	}
    }
    
    private void updateEffects() {
    	for (int cycle2 = groupCounts[9] - 1; cycle2 >= 0; --cycle2) {
    		Sprite sprite2 = spriteGroups[9][cycle2];
    		sprite2.x -= scrollSpeed;
    		if (sprite2.x < 127) {
    			removeSprite(9, cycle2);
    		} else if (sprite2.x < 129) {
    			sprite2.frameIndex = 2;
    		} else if (sprite2.x < 132) {
    			sprite2.frameIndex = 1;
    		}
    	}
    }
    
    private void updateEnemies() {
    	int nextSlot, targetSlot, index;
    	for (index = groupCounts[5] - 1; index >= 0; --index) {
    		Sprite sprite2;
    		nextSlot = (sprite2 = spriteGroups[5][index]).imageIndex - pickupBase;
    		if (sprite2.isOffScreen(mapHeight << 4)) {
    			removeSprite(5, index);
    		} else {
    			// random drift
    			int roll;
    			if ((roll = nextRandomByte()) < 40) {
    				sprite2.x += ((roll < 20) ? 2 : 1);
    			} else if (roll < 80) {
    				sprite2.x -= ((roll < 60) ? 2 : 1);
    			} else if (roll < 120) {
    				sprite2.y += ((roll < 100) ? 2 : 1);
    			} else if (roll < 160) {
    				sprite2.y -= ((roll < 140) ? 2 : 1);
    			}
    			if (nextSlot < 3) {
    				if ((frameCounter & 63) == 0) {
    					targetSlot = nextSlot + 1;
    					if ((nextSlot = targetSlot) == 3) {
    						nextSlot = 0;
    					}
    					sprite2.init(nextSlot + pickupBase, sprite2.getCenterX(), sprite2.getCenterY(), 0, 0, 0);
    				}
    				if ((frameCounter & 7) == 0) {
    					sprite2.advanceFrame();
    				}
    			} else if (nextSlot < 6) {
    				if ((frameCounter & 63) == 0) {
    					targetSlot = nextSlot + 1;
    					if ((nextSlot = targetSlot) == 6) {
    						nextSlot = 3;
    					}
    					sprite2.init(nextSlot + pickupBase, sprite2.getCenterX(), sprite2.getCenterY(), 0, 0, 0);
    				}
    				sprite2.advanceFrame();
    			} else {
    				sprite2.advanceFrame();
    			}
    			if (sprite2.collidesWith(player)) {
    				removeSprite(5, index);
    				addScore(200);
    				switch (nextSlot) {
    				case 0:
    					if (stage == 0 && ammo < 2) {
    						++ammo;
    						markDirty(5);
    					}
    					break;
    				case 1:
    					if (stage == 1 && ammo < 2) {
    						++ammo;
    						markDirty(5);
    					}
    					break;
    				case 2:
    					if (stage == 2 && ammo < 2) {
    						++ammo;
    						markDirty(5);
    					}
    					break;
    				case 3:
    					if (stage == 0) {
    						addScore(1000);
    					}
    					addScore(1000);
    					break;
    				case 4:
    					if (stage == 1) {
    						addScore(1000);
    					}
    					addScore(1000);
    					break;
    				case 5:
    					if (stage == 2) {
    						addScore(1000);
    					}
    					addScore(1000);
    					break;
    				case 6:
    					++continues;
    					markDirty(2);
    					break;
    				case 7:
    					player.frameCount += 4;
    					if (player.frameCount > laneMaxHealth[stage]) {
    						player.frameCount = laneMaxHealth[stage];
    					}
    					break;
    				case 8:
    					++ammo2;
    					markDirty(1);
    					break;
    				default: break;
    				}
    			}
    		}
    	}
    }
    
    private void updateFlags(Sprite sprite) {
    	int dirState = sprite.getSlot(2);
    	if (isSolid(sprite.getCenterX(), sprite.getCenterY())) {
    		steerSprite(sprite);
    		return;
    	} else {
    		if (sprite.getCenterX() > player.getCenterX()) {
				sprite.colorIndex = 0;
			} else {
				sprite.colorIndex = 1;
			}
	    	if ((sprite.mode & 1) != 0) {
	    		gameOver2 = true;
	    	} else {
	    		gameOver2 = false;
	    	}
	    	if ((sprite.mode & 2) != 0) {
	    		levelClear = true;
	    	} else {
	    		levelClear = false;
	    	}
	    	if ((sprite.mode & 4) != 0) {
	    		inGame = true;
			} else {
				inGame = false;
			}
	    	if ((sprite.mode & 8) != 0) {
	    		loading = true;
			} else {
				loading = false;
			}
			if (!gameOver2) {
				if ((!levelClear && !inGame) && (dirState & 47) == 0) {
					steerSprite(sprite);
					sprite.mode |= 2;
				} else if (levelClear && (dirState & 47) > 0 && (dirState & 47) <= directionFlags.length) {
					sprite.frameIndex = directionFlags[(dirState & 47) - 1];
					if ((dirState & 47) == directionFlags.length) {
						sprite.mode &= 0xfd;
						sprite.mode |= 1;
					}
				}
				if (inGame && (dirState & 31) > 0 && (dirState & 31) <= colorIndexes.length) {
					sprite.frameIndex = colorIndexes[(dirState & 31) - 1];
					if ((dirState & 31) == colorIndexes.length) {
						sprite.mode &= 0xfb;
					}
				}
			} else if ((dirState & 7) == 0 && !loading) {
				sprite.frameIndex = 4;
				sprite.mode |= 8;
			} else if ((dirState & 7) == 3 && loading) {
				Sprite sprite2;
				if ((sprite2 = spawnBullet(3, sprite.getCenterX(), sprite.getCenterY(), 0, 0)) != null) {
					sprite2.setSpeedTowards(player, 4);
				}
				sprite.frameIndex = 3;
				sprite.mode &= 0xf7;
				sprite.mode &= 0xfe;
				sprite.mode |= 4;
			}
    	}
    	sprite.x -= scrollSpeed;
    }
    
    private void updateHoming(Sprite sprite) {
    	int dirState = sprite.getSlot(2);
    	if (sprite.getCenterX() > player.getCenterX() + 44) {
    		sprite.dx = -3;
    	} else if ((sprite.getCenterX() < player.getCenterX() - 44) || sprite.x < 2) {
			sprite.dx = 3;
	    } else if ((nextRandomByte()) < 60) {
			sprite.dx = 0;
		}
	    if ((Math.abs(sprite.getCenterY() - player.getCenterY())) > 44) {
	    	if (sprite.y > player.y) {
				sprite.dy = -2;
			} else {
				sprite.dy = 2;
			}
    	} else {
    		sprite.dy = 0;
    	}
	    if (isBlocked(sprite)) {
	    	reverseDirection(sprite);
	    }
    	if (sprite.dy == 0) {
    		sprite.frameIndex = 1;
    	} else if (sprite.dy > 0) {
    		sprite.frameIndex = 0;
    	} else {
    		sprite.frameIndex = 2;
    	}
    	if (sprite.dx < 0) {
			sprite.colorIndex = 0;
		} else if (sprite.dx > 0) {
			sprite.colorIndex = 1;
	    } else if (sprite.dy == 0) {
			sprite.frameIndex = 3;
			sprite.colorIndex = 0;
	    }
	    Sprite sprite2;
	    if ((dirState & 31) == 0 && (sprite2 = spawnBullet(4, sprite.getCenterX(), sprite.getCenterY(), 0, 0)) != null) {
    		sprite2.setSpeedTowards(player, 4);
    	}
	    sprite.x -= scrollSpeed;
    	sprite.move();
    }
    
    private void updateTurrets() {
    	int wrap, dy2;
    	Sprite sprite3, ammoTarget;
    	if ((frameCounter & 3) == 0) {
    		if (bombSprites[0] != null) {
    			bombSprites[0].init(bombSprites[0].imageIndex, bombSprites[0].getCenterX(), bombSprites[0].getCenterY(), bombSprites[0].dx, bombSprites[0].dy, bombSprites[0].frameCount);
    		}
    		if (edgeSprites[0] != null) {
    			edgeSprites[0].init(edgeSprites[0].imageIndex, edgeSprites[0].getCenterX(), edgeSprites[0].getCenterY(), edgeSprites[0].dx, edgeSprites[0].dy, edgeSprites[0].frameCount);
    		}
    		if (fireSprites[0] != null) {
    			fireSprites[0].init(fireSprites[0].imageIndex, fireSprites[0].getCenterX(), fireSprites[0].getCenterY(), fireSprites[0].dx, fireSprites[0].dy, fireSprites[0].frameCount);
    		}
    		if (cornerSprites[0] != null) {
    			cornerSprites[0].init(cornerSprites[0].imageIndex, cornerSprites[0].getCenterX(), cornerSprites[0].getCenterY(), cornerSprites[0].dx, cornerSprites[0].dy, cornerSprites[0].frameCount);
    		}
    	}
    					
    	for (int cycle2 = groupCounts[8] - 1; cycle2 >= 0; --cycle2) {
    		Sprite sprite6 = spriteGroups[8][cycle2];
	        if (attachedKinds[cycle2] == 3) {
	        	sprite6.colorIndex = 0;
	            sprite6.setVelocityForDirection(attachedKinds[cycle2], 10);
	        }
	        if (sprite6.isOffScreen(mapHeight << 4)) {
	            removeSprite(8, cycle2);
	        } else {
	        	if (groupCounts[1] > 0) {
	        		for (wrap = 0; wrap < groupCounts[1]; ++wrap) {
	        			Sprite targetSprite = spriteGroups[1][wrap];
		                if (sprite6.collidesWith(targetSprite) && targetSprite.frameCount > 0) {
		                	if (targetSprite.imageIndex == spriteBase + 3 || targetSprite.imageIndex == spriteBase + 4) {
		                		// linked targets pass the damage on to their partner when present
		                		for (int linkIndex = 0; linkIndex < linkedCount; ++linkIndex) {
		                			if (linkedSprites[linkIndex] == targetSprite) {
		                				if (coins[linkIndex] != null) {
		                					coins[linkIndex].frameCount -= sprite6.frameCount;
		                				} else {
		                					targetSprite.frameCount -= sprite6.frameCount;
		                				}
		                			}
		                		}
		                	} else {
			                    targetSprite.frameCount -= sprite6.frameCount;
		                	}
		                    sprite6.frameCount = 0;
		                }
	        		}
	        	}
	    		if (sprite6.frameCount <= 0) {
	    			spawnCopy(2, sprite6);
	    			removeSprite(8, cycle2);
	    		} else {
	    			sprite6.move();
	    			if ((frameCounter & 3) == 0 && groupCounts[1] > 0 && (ammoTarget = findNearestTarget(sprite6)) != player) {
	    				attachedSprites[cycle2] = ammoTarget;
	    			}
	    			if ((frameCounter & 3) == 0) {
	    				Sprite sprite8 = attachedSprites[cycle2];
	    				if (attachedSprites[cycle2] != player) {
	    					int targetDir = sprite6.directionTo(attachedSprites[cycle2]);
	    					int base;
	    					if (attachedKinds[cycle2] != targetDir) {
	    						// turn one step of 12 toward the target
	    						if (Math.abs(targetDir - attachedKinds[cycle2]) <= 6) {
	    							if (targetDir < attachedKinds[cycle2]) {
	    								--attachedKinds[cycle2];
	    							} else {
	    								++attachedKinds[cycle2];
	    							}
	    						} else if (targetDir < attachedKinds[cycle2]) {
	    							++attachedKinds[cycle2];
	    							if (attachedKinds[cycle2] > 11) {
	    								attachedKinds[cycle2] -= 12;
	    							}
	    						} else {
	    							--attachedKinds[cycle2];
	    							if (attachedKinds[cycle2] < 0) {
	    								attachedKinds[cycle2] += 12;
	    							}
	    						}
	    						base = attachedKinds[cycle2] << 2;
	    						sprite6.frameIndex = angleTable[base];
	    						sprite6.colorIndex = angleTable[base + 1];
	    						sprite6.dx = angleTable[base + 2];
	    						sprite6.dy = angleTable[base + 3];
	    					}
	    				} else {
	    					int base = attachedKinds[cycle2] << 2;
	    					sprite6.frameIndex = angleTable[base];
	    					sprite6.colorIndex = angleTable[base + 1];
	    					sprite6.dx = angleTable[base + 2];
	    					sprite6.dy = angleTable[base + 3];
	    				}
	    				if (sprite8 != player && sprite6.collidesWith(sprite8) && sprite8.frameCount > 0) {
	    					if ((wrap = indexOfSprite(sprite8)) >= 0) {
	    						damageSlot(wrap, sprite6.frameCount);
	    					} else {
	    						sprite8.frameCount -= sprite6.frameCount;
	    					}
	    					sprite6.frameCount = 0;
	    				}
	    			}
	    			if (sprite6.frameCount <= 0) {
	    				this.spawnCopy(0, sprite6);
	    				this.removeSprite(8, cycle2);
	    			} else if (phase == 12) {
	    				dy2 = 65535;
	    				wrap = 0;
	    				sprite3 = null;
	    				for (int j = groupCounts[7] - 1; j >= 0; --j) {
	    					Sprite sprite7;
	    					int distance;
		    				if (!(sprite7 = spriteGroups[7][j]).isOffScreen(mapHeight << 4) && sprite7.frameCount > 0 && (distance = sprite6.distanceTo(sprite7)) < dy2) {
		    					dy2 = distance;
		    					sprite3 = sprite7;
		    					wrap = j;
		    				}
	    				}
	    				if (sprite3 == null) {
	    					sprite3 = player;
	    				}
	    				attachedSprites[cycle2] = sprite3;
	    				if (sprite3 != player && sprite6.collidesWith(sprite3) && sprite3.frameCount >= 0) {
	    					damageSlot(wrap, sprite6.frameCount);
	    					spawnEffect(2, sprite6.getCenterX(), sprite6.getCenterY(), sprite3.dx, sprite3.dy);
	    					removeSprite(8, cycle2);
	    				}
	    			}
	    		}
	    	}
    	}
    }
    
    private void updateWanderer(Sprite sprite) {
    	int state = sprite.getSlot(0);
    	int dirState = sprite.getSlot(2);
        switch (state) {
        case 0:
            if ((dirState & 31) == 0) {
                sprite.frameIndex = 1;
            } else {
                if ((dirState & 31) == 4) {
                    Sprite bullet;
                    if ((bullet = spawnBullet(3, sprite.getCenterX(), sprite.getCenterY(), 0, 0)) != null) {
                        bullet.setSpeedTowards(player, 4);
                    }
                } else if ((dirState & 31) == 8) {
                	sprite.frameIndex = 0;
                }
            }
            if (this.isBlocked(sprite)) {
                dirState = 0;
                if (sprite.dx != 0) {
                    dirState = Math.abs(sprite.dx);
                } else {
                    dirState = Math.abs(sprite.dy);
                }
                sprite.dx = 0;
                sprite.dy = 0;
                // pick a new direction at random
                int roll;
                if ((roll = nextRandomByte()) < 64) {
                	sprite.dx = -dirState;
                    sprite.colorIndex = 0;
                } else if (roll < 128) {
                	sprite.dx = dirState;
                    sprite.colorIndex = 1;
                } else if (roll < 192) {
                	sprite.dy = -dirState;
                    sprite.colorIndex = 4;
                } else {
                	sprite.dy = dirState;
                    sprite.colorIndex = 6;
                }
            }
            break;
        default:
            break;
        }
        sprite.x -= scrollSpeed;
        sprite.move();
    }


}
