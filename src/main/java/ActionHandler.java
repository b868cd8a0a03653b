/*
 * Routes the map screens' menu commands to travel, pop-up menus, shops, game rooms, friend lists
 * and house purchases, and builds the map scenes those commands move between. All state is static.
 * currentScene and hero must be set before handleCommand, createScene or the building helpers run.
 * visitedHouse decides whether a house map shows the owner's extras. createScene lays out a map's
 * objects, adds butterflies and the hero, and resets the camera; handleCommand then reacts to the
 * Commands attached to those objects, often by closing the current dialog and issuing a Requests
 * call. The building helpers add, rename, move and remove Building actors of currentScene by id.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Single shared listener for every map menu command; it dispatches on Command.commandId. All of
 * its state is static, so there is effectively one of each value at a time.
 */
public final class ActionHandler implements ActionListener
{
	/**
	 * The player's own actor. Its id is compared with visitedHouse to detect the player's own
	 * house, createScene adds it to every scene it builds, and most showMenu calls anchor their
	 * popup on it.
	 */
	public static Building hero;
	/**
	 * Map being shown. The building helpers return early when it is null, but handleCommand (1103,
	 * 11, 111, 60 to 62, 1204, 900), showMenu and prefetchTileIcons dereference it without a
	 * check.
	 */
	public static MapCanvas currentScene;
	
	/**
	 * Appended after a localized prefix to the house-menu entries built when visitedHouse is not
	 * the hero's id, so it should name the owner of the visited house.
	 */
	public static String friendName = "";
	/**
	 * Text handed to the house-name label on maps 2 to 5 at the moment createScene builds them.
	 */
	public static String homeName = "";
	/**
	 * Set by command 900 from the nearest actor; read by the visit, friend-request and invite
	 * paths (920, 931, visitSelected, inviteHome).
	 */
	public static int selectedId;

	/**
	 * House id of the map being shown. Own-house checks compare this against hero.id, and city
	 * exits reset it to the player's own house.
	 */
	public static int visitedHouse;
		
	/**
	 * Listener given to nearly every Command created here, so those selections come back to
	 * handleCommand; the ATM sprites use Dialogs.atmListener instead.
	 */
	public static ActionHandler handler = new ActionHandler();
	
	/**
	 * Searches currentScene.actors by id; returns null when no scene is loaded or no actor has
	 * that id.
	 */
	public static Building findBuilding(int id)
	{
		if(currentScene != null) return currentScene.actors.findById(id);
		return null;
	}
	
	/**
	 * An id already present returns the existing actor untouched, so a repeated call neither
	 * duplicates it nor updates its name, tiles, position or type. Without a scene the result is
	 * null.
	 */
	public static Building createBuilding(int id, String name, byte type, Tile[] tiles, int x, int y)
	{
		if(currentScene == null) return null;
		
		Building b = findBuilding(id);
		
		if(b == null)
		{
			b = new Building(id);
			b.setName(name);
			// Buildings go in with the last addActor flag false, while createScene adds the hero
			// with true; x and y are then also written straight onto the object.
			currentScene.addActor(b, x, y, false);
			b.x = x;
			b.y = y;
			b.setTiles(tiles, false);
			b.refresh();			
			// Appending to actors is what lets findBuilding, and so rename, path and remove, find
			// this id later.
			currentScene.actors.add(b);
			
			// The selection command 900 makes handleCommand copy currentScene.nearestActor's id
			// into selectedId and open the context menu.
			b.command = new Command(900, Strings.get("select"), handler);			
			b.setNextTick(-1);
			b.type = type;
		}
		return b;
	}
	/**
	 * Ignored without a scene or with a null name; unknown ids and inactive buildings are skipped.
	 */
	public static void renameBuilding(int id, String name)
	{
		if(currentScene == null || name == null) return;
		Building b = findBuilding(id);		
		if(b != null && b.active) b.rename(name);
	}
	public static void setBuildingPath(int id, int sceneId, byte facing, int[] path)
	{
		// A path is accepted only when the sender's scene id equals the loaded scene's mapId.
		// A null or empty path is ignored.
		if(currentScene == null || path == null || sceneId != currentScene.mapId) return;
		
		Building bd = findBuilding(id);		
		if(bd != null && bd.active && path.length > 0)
		{
			bd.followPath(facing, path);
		}		
	}
	/**
	 * Only an active building is removed. The icon prefetch is then rebuilt from the actors that
	 * remain.
	 */
	public static void removeBuilding(int id)
	{
		if(currentScene == null) return;

		Building bd = findBuilding(id);
		
		if(bd != null && bd.active)
		{
			currentScene.removeActor(bd);
			prefetchTileIcons();
		}
	}
	/**
	 * Accepts null, so quitGame can call it even when no map was ever loaded.
	 */
	public static void disposeScene(MapCanvas scene)
	{
		if(scene != null) scene.clearScene();
	}
	public final void handleCommand(Object data)
	{
		// The event payload must be an Object[] whose first element is the Command. Any other
		// shape throws a ClassCastException.
		Command command = (Command)((Object[])data)[0];
		
		// Ids without a case, and the empty cases 910, 3000, 2022 and 2026, end without any
		// effect.
		switch(command.commandId)
		{
			case 101:
				{
                    new InboxScreen().activate(1, true);
				}
				break;
			
			// Cases 201, 301, 401 and 501 are the city gates of house maps 2 to 5. Each lands on
			// city map 1 at its own point, sets Dialogs.nextScene to 1 and resets visitedHouse to
			// the player's house.
			case 201:
				goToMap(1, 114, 156);
				Dialogs.nextScene = 1;
				visitedHouse = Dialogs.player.houseId;
				break;
				
			// House-sprite menu. On the player's own house it offers diary, inventory, friends and
			// profile (2024, 2025, 2021, 2023). Elsewhere it offers three entries suffixed with
			// friendName, and the profile goes through 3023, which requests visitedHouse rather
			// than the player's house.
			case 202:
			case 302:
			case 402:
			case 502:
				{
					MenuItem[] items;
					
					if(visitedHouse == hero.id)
					{
                        items = new MenuItem[] { new CommandMenuItem(new Command(2024, Strings.get("diary"), handler)),
												 new CommandMenuItem(new Command(2025, Strings.get("inventory"), handler)),
												 new CommandMenuItem(new Command(2021, Strings.get("myFriends"), handler)), 
												 new CommandMenuItem(new Command(2023, Strings.get("profile"), handler)) };
											
					}
					else
					{
						items = new MenuItem[] { new CommandMenuItem(new Command(2024, Strings.get("diaryOf") + " " + friendName, handler)),												 
												 new CommandMenuItem(new Command(2021, Strings.get("friendOf") + " " + friendName, handler)),
												 new CommandMenuItem(new Command(3023, Strings.get("profileOf") + " " + friendName, handler)) };
					}

					showMenu(hero, items);
				}
				break;
			
			// Guest-book entries of all four house maps share showGuestBook, which reads
			// visitedHouse.
			case 203:
			case 303:
			case 403:
			case 503:
				showGuestBook();
				break;

			case 301:
				goToMap(1, 228, 414);
				Dialogs.nextScene = 1;
				visitedHouse = Dialogs.player.houseId;
				break;
				
			case 401:
				goToMap(1, 672, 162);
				Dialogs.nextScene = 1;
				visitedHouse = Dialogs.player.houseId;
				break;
				
			case 501:
				goToMap(1, 408, 162);
				Dialogs.nextScene = 1;
				visitedHouse = Dialogs.player.houseId;
				break;
			
			// Entertainment-map gate back to map 11; unlike the city exits it leaves
			// Dialogs.nextScene and visitedHouse as they are.
			case 601:
				goToMap(11, 216, 198);
				break;

			case 602:	// caro room
				Dialogs.close();
				// Every game-room command (602 to 609, 2019, 10) closes the current dialog before
				// asking to enter its room number.
				Requests.enterGameRoom(1);
				break;
				
			case 603:	// co tuong room
				Dialogs.close();
				Requests.enterGameRoom(5);
				break;
			
			case 604:
				Dialogs.close();
				Requests.enterGameRoom(9);
				break;

			case 605:
				Dialogs.close();
				Requests.enterGameRoom(2);
				break;
			
			case 606:	// tien len room
				Dialogs.close();
				Requests.enterGameRoom(3);
				break;

			case 607:	// phom room
				Dialogs.close();
				Requests.enterGameRoom(7);
				break;

			case 608:
				Dialogs.close();
				Requests.enterGameRoom(11);
				break;
			
			case 609:
				Dialogs.close();
				Requests.enterGameRoom(8);
				break;

			case 1008:
				// Shop commands 1002 to 1006, 1008 and 1009 all open shop 46 and differ only in
				// the second argument.
				Dialogs.openShop(46, 8);
				break;
				
			case 1009:
				Dialogs.openShop(46, 7);
				break;
				
			case 1104:
				goToMap(6, 126, 162);
				break;
				
			// Sent by the region spots of maps 1, 6, 10 and 11. Command 11 issues the same
			// request.
			case 1103:
				Dialogs.close();
				Requests.requestRooms(currentScene.mapId);
				break;
			
			case 1203:
				goToMap(10, 312, 186);
				Dialogs.nextScene = 10;
				break;
				
			// Ticket-office menu: a TextLabel heading, then the entertainment and shopping
			// destinations. showMenu starts the selection at index 1 when the heading is not
			// focusable.
			case 1204:
				{
					MenuItem[] items;
					
					items = new MenuItem[3];
					items[0] = new TextLabel(Strings.get("whereToGo"));
					items[1] = new CommandMenuItem(new Command(1202, Strings.get("entertain"), handler)); 
					items[2] = new CommandMenuItem(new Command(1203, Strings.get("shoppingArea"), handler));
					
					// Anchored on the scene's nearest object instead of the hero.
					showMenu(currentScene.nearestObject, items);
				}
				break;
			
			case 1202:
				goToMap(11, 216, 306);
				Dialogs.nextScene = 11;
				break;

			case 1002:
				Dialogs.openShop(46, 2);
				break;
			
			case 1003:
				Dialogs.openShop(46, 4);
				break;
				
			case 1004:
				Dialogs.openShop(46, 5);
				break;

			case 1005:
				Dialogs.openShop(46, 3);
				break;

			case 1006:
				Dialogs.openShop(46, 1);
				break;

			// Offered by the home-name label on the player's own house. OK fires 1001. The cast
			// assumes the input dialog is hosted on a ShopCanvas; any other current canvas throws
			// ClassCastException.
			case 1000:
				{
					Dialogs.showInput(Strings.get("enterHomeName"), new Command(1001, Strings.get("OK"), this), Dialogs.cancelCommand, 0);
					((ShopCanvas)GameCanvas.current).input.maxLength = 25;
				}
				break;
				
			case 1001:
				{
					ShopCanvas shop = (ShopCanvas)GameCanvas.current;
					
					String newName = shop.input.getText();
					
					// Empty text shows a message and returns without closing the input, so the
					// name can be retyped. Otherwise the name is sent and the dialog closed, while
					// homeName itself is left unchanged here.
					if(newName.equals(""))
					{
						Dialogs.showMessage(Strings.get("limit10CharsHomeName"));
						return;
					}
					
					GameCanvas.current.refresh();
					
					Requests.setHomeName(newName);					
					Dialogs.close();
				}
				break;
				
			case 111:
				{
					ShopCanvas shop = (ShopCanvas)GameCanvas.current;
					
					String s = shop.input.getText(); 

					// Non-numeric text makes Integer.parseInt throw NumberFormatException before
					// the dialog closes and before event 24 is sent.
					int id = Integer.parseInt(s);
					
					Dialogs.close();
					Requests.sendEvent(24, new int[] {currentScene.mapId, id, 320, 288});
				}
				break;
				
			case 920:
				Requests.requestVisit(selectedId);
				break;
			
			// Confirms the askFriendRequest input; the typed message is sent with selectedId after
			// a waiting indicator replaces the dialog.
			case 931:
				{
					ShopCanvas shop = (ShopCanvas)MapCanvas.current;
										
					String s = shop.input.getText();
					
					Dialogs.close();
					Dialogs.showWaiting(Strings.get("sendingRequestFriend"));
					Requests.sendFriendRequest(selectedId, s);
				}
				break;
					
			// Harbor gates on maps 10 and 11 return to city map 1.
			case 1299:
				Dialogs.close();
				goToMap(1, 744, 300);
				Dialogs.nextScene = 1;
				break;
				
			case 910:
				break;
				
			case 2024:
				showGuestBook();
				break;

			case 2025:
				// Re-checks ownership even though only the own-house menu offers 2025, so a stray
				// command shows a warning instead of the inventory.
				if(visitedHouse == hero.id)
					Dialogs.openPage(Pages.inventory);					
				else
					Dialogs.showMessage(Strings.get("warningViewFeatureOfOther"));
				break;
				
				
			case 2019:
				Dialogs.close();
				Requests.enterGameRoom(18);
				break;
				
			case 2020:
				{
                    new InboxScreen().activate(1, true);
				}
				break;
				
			case 2021:
				showOwnerFriends();
				break;
				
			case 3000:
				break;
				
			case 2023:
				Dialogs.close();
				Requests.requestHouseInfo(Dialogs.player.houseId);
				break;
				
			case 2022:
				break;
				
			case 3023:
				Dialogs.close();
				Requests.requestHouseInfo(visitedHouse);
				break;
				
			case 2026:
				break;
				
			case 0:
				// Shutdown runs on its own thread, so handleCommand returns at once.
				new Thread(new ShutdownTask(this)).start();
				
				break;
				
			// Buy menus 60, 61 and 62 come from entries 3, 4 and 5 and use price index 0, 1 and 2.
			// Following the 7CM scheme, they buy house levels 2, 3 and 4.
			case 60:
				{
					currentScene.prepareMenu();
					
					MenuItem[] items = new MenuItem[3];
					// Price index 0 matches house map 2. The purchase ids follow 7CM, where C is
					// the currency (1 mGold, 2 rice, 3 bean) and M is the map. For example, 723
					// becomes buyHouse(3, 1).
					items[0] = new CommandMenuItem(new Command(712, Strings.get("buyByMGold") + ": " + MathUtil.formatPrice(Dialogs.mGoldPrices[0]), handler));
					items[1] = new CommandMenuItem(new Command(722, Strings.get("buyByRice") + ": " + MathUtil.formatPrice(Dialogs.ricePrices[0]), handler));
					items[2] = new CommandMenuItem(new Command(732, Strings.get("buyByBean") + ": " + MathUtil.formatPrice(Dialogs.beanPrices[0]), handler));
			
					showMenu(hero, items);
				}
				break;
						
			case 61:
				{
					currentScene.prepareMenu();
					
					MenuItem[] items = new MenuItem[3];
					items[0] = new CommandMenuItem(new Command(713, Strings.get("buyByMGold") + ": " + MathUtil.formatPrice(Dialogs.mGoldPrices[1]), handler));
					items[1] = new CommandMenuItem(new Command(723, Strings.get("buyByRice") + ": " + MathUtil.formatPrice(Dialogs.ricePrices[1]), handler));
					items[2] = new CommandMenuItem(new Command(733, Strings.get("buyByBean") + ": " + MathUtil.formatPrice(Dialogs.beanPrices[1]), handler));
					
					showMenu(hero, items);
				}
				break;
			
			case 62:
				{
					currentScene.prepareMenu();
					
					MenuItem[] items = new MenuItem[3];
					items[0] = new CommandMenuItem(new Command(714, Strings.get("buyByMGold") + ": " + MathUtil.formatPrice(Dialogs.mGoldPrices[2]), handler));
					items[1] = new CommandMenuItem(new Command(724, Strings.get("buyByRice") + ": " + MathUtil.formatPrice(Dialogs.ricePrices[2]), handler));
					items[2] = new CommandMenuItem(new Command(734, Strings.get("buyByBean") + ": " + MathUtil.formatPrice(Dialogs.beanPrices[2]), handler));
					
					showMenu(hero, items);
				}
				break;
							
			// comeHome sends event 56 with houseLevel + 1, so level 1 sends 2 and level 4 sends 5.
			case 21:
				{
					Dialogs.close();
										
					Requests.sendEvent(56, new int[] { Dialogs.player.houseLevel + 1, 0, 0 } );					
				}
				break;
				
			// All four visit-friend entries request the hero's own friend list from page 0,
			// whichever entry opened the menu.
			case 22:
			case 23:
			case 24:
			case 25:
				Dialogs.close();
				Requests.requestOwnerFriends(hero.id, 0);
				break;
												
			case 2:
				{
					// Entry 2 has no buy option. At houseLevel 1 the menu has two items: comeHome
					// (21) at 0 and visit (22) at 1. At any other level the visit item alone sits
					// at index len-1 = 0.
					int len = (Dialogs.player.houseLevel == 1) ? 2 : 1;
					
					MenuItem[] items = new MenuItem[len];
					
					if(Dialogs.player.houseLevel == 1)
						items[0] = new CommandMenuItem(new Command(21, Strings.get("comeHome"), handler));
						
					items[len-1] = new CommandMenuItem(new Command(22, Strings.get("visitFriendHouse"), handler)); 
					
					showMenu(hero, items);					
				}
				break;
				
			case 3:
				{
					// Entry 3 offers comeHome at houseLevel 2 and buy menu 60 otherwise. Entries 4
					// and 5 do the same for levels 3 and 4 with menus 61 and 62.
					MenuItem[] items = new MenuItem[2];
					
					if(Dialogs.player.houseLevel == 2)
						items[0] = new CommandMenuItem(new Command(21, Strings.get("comeHome"), handler));
					else
						items[0] = new CommandMenuItem(new Command(60, Strings.get("buyHouse"), handler));
						
					items[1] = new CommandMenuItem(new Command(23, Strings.get("visitFriendHouse"), handler));
					
					showMenu(hero, items);					
				}
				break;
				
			case 4:
				{
					MenuItem[] items = new MenuItem[2];
					
					if(Dialogs.player.houseLevel == 3)				
						items[0] = new CommandMenuItem(new Command(21, Strings.get("comeHome"), handler));
					else
						items[0] = new CommandMenuItem(new Command(61, Strings.get("buyHouse"), handler));
																	
					items[1] = new CommandMenuItem(new Command(24, Strings.get("visitFriendHouse"), handler));
					
					showMenu(hero, items);					
				}
				break;
				
			case 5:
				{
					MenuItem[] items = new MenuItem[2];
					
					if(Dialogs.player.houseLevel == 4)
						items[0] = new CommandMenuItem(new Command(21, Strings.get("comeHome"), handler));
					else
						items[0] = new CommandMenuItem(new Command(62, Strings.get("buyHouse"), handler));
					
					items[1] = new CommandMenuItem(new Command(25, Strings.get("visitFriendHouse"), handler));
					
					showMenu(hero, items);					
				}
				break;
				
			case 10:	// farm
				// Farm gates send 10. createScene adds them only when visitedHouse equals hero.id.
				Dialogs.close();
				Requests.enterGameRoom(10);
				break;
				
			case 11:
				Dialogs.close();
				Requests.requestRooms(currentScene.mapId);
				break;
				
			case 712:
				// The currency argument is the middle digit minus 1. For example, 733 becomes
				// buyHouse(3, 2) and 712 becomes buyHouse(2, 0).
				buyHouse(2, 0);
				break;

			case 713:
				buyHouse(3, 0);
				break;

			case 714:
				buyHouse(4, 0);
				break;

			case 722:
				buyHouse(2, 1);
				break;

			case 723:
				buyHouse(3, 1);
				break;

			case 724:
				buyHouse(4, 1);
				break;
			
			case 732:
				buyHouse(2, 2);
				break;

			case 733:
				buyHouse(3, 2);
				break;

			case 734:
				buyHouse(4, 2);
				break;
			
			case 900:	// context menu
				{
					// Reads currentScene.nearestActor, which must be non-null whenever a
					// building's command fires.
					selectedId = currentScene.nearestActor.id;

					currentScene.showContextMenu();					
				}
				break;
							
			default:
				break;
		}
	}
	private static void buyHouse(int level, int currency)
	{
		// The waiting indicator goes up before the purchase request is sent.
		Dialogs.showWaiting();
		Requests.buyHouse(level, currency);		
	}
	public static void visitSelected()
	{
		// Same request as command 920.
		Requests.requestVisit(selectedId);
	}
	/** Invites the selected player to the player's house; the answer comes through their inbox. */
	public static void inviteHome()
	{
		Requests.sendEvent(62, new int[] {selectedId});
	}
	/**
	 * Closes the current dialog, then requests the map with each coordinate shifted by
	 * MathUtil.random(20) - 10, so arrivals spread around the given point. For example, a draw of
	 * 15 turns x 114 into 119.
	 */
	private static void goToMap(int scene, int x, int y)
	{
		Dialogs.close();
		Requests.goToMap(scene, x + MathUtil.random(20)-10, y + MathUtil.random(20)-10);
		
		// For the entertainment map and house maps 2 to 5, when hero.transportState is 1, a second
		// close is followed by a list holding the single entry "0".
		if((scene == 6 || scene == 2 || scene == 3 || scene == 4 || scene == 5) && hero.transportState == 1)
		{
			Vector vehicleIds = new Vector();
			
			vehicleIds.addElement("0");
			
			Dialogs.close();
			Requests.sendTransport(vehicleIds);
		}
	}
	/**
	 * OK fires 931, which sends the typed text with selectedId; cancel uses Dialogs.cancelCommand.
	 */
	public static void askFriendRequest()
	{
		Dialogs.showInput(Strings.get("message"), new Command(931, Strings.get("Ok"), handler), Dialogs.cancelCommand, 0);
	}
	public static void quitGame()
	{
        // The splash screen is activated before the scene is cleared. The 50 ms pause is simply
        // skipped if interrupted.
        new SplashScreen(1).activate(0, false);
		
		try { Thread.sleep(50); } catch(InterruptedException e){}

        disposeScene(currentScene);
		
		Game.quit();		
	}
	/**
	 * Lists the friends of whoever owns visitedHouse, from page 0.
	 */
	public static void showOwnerFriends()
	{
		Dialogs.close();
		Requests.requestOwnerFriends(visitedHouse, 0);
	}
	public static void showFriendsOf(int id)
	{
		// Ids of zero or below are ignored without closing the dialog.
		if(id <= 0) return;

		Dialogs.close();
		Requests.requestOwnerFriends(id, 0);
	}
	/**
	 * The inbox screen, on top of the map.
	 */
	public static void showInbox()
	{
		new InboxScreen().activate(1, true);
	}
	/**
	 * The player's own friend list, from which a friend's house can be visited.
	 */
	public static void showContacts()
	{
		showFriendsOf(hero.id);
	}
	/**
	 * Closes the dialog and requests the guest book of visitedHouse from page 0.
	 */
	public static void showGuestBook()
	{
		Dialogs.close();
		Requests.requestGuestBook(visitedHouse, 0);
	}
	/**
	 * Builds a fresh scene for the map id and places the hero at x, y. visitedHouse, hero and
	 * homeName are read while building, so they must be current before the call.
	 */
	public static MapCanvas createScene(int id, int x, int y)
	{
        MapCanvas scene = null;
        
        // Attached only to the home-name label of the player's own house.
        Command rename = new Command(1000, Strings.get("change"), handler);
		
		switch(id)
		{
            case 1:
                scene = new MapCanvas();
                scene.tileMap = new SceneConfig(1);
                
                // City map: the entries send commands 2 to 5, the ticket office 1204 and the cafe
                // 2019. The ATM is bound to Dialogs.atmListener, so its command 18 does not reach
                // handleCommand.
                Sprite ticketOffice = new Sprite(Strings.get("ticketOffice"), 846, 282, 366, new Rect(774, 312, 102, 72), new Command(1204, Strings.get("select"), handler), false);
                Sprite entry1 = new Sprite(Strings.get("entry"), 144, 96, 120, new Rect(48, 120, 120, 18), new Command(2, Strings.get("join"), handler), false);                              
                Sprite entry2 = new Sprite(Strings.get("entry"), 264, 354, 378, new Rect(156, 372, 144, 18), new Command(3, Strings.get("join"), handler), false);                              
                Sprite entry3 = new Sprite(Strings.get("entry"), 660, 96, 120, new Rect(624, 120, 144, 18), new Command(4, Strings.get("join"), handler), false);                              
                Sprite entry4 = new Sprite(Strings.get("entry"), 398, 90, 114, new Rect(288, 108, 156, 24), new Command(5, Strings.get("join"), handler), false);                              
                Sprite atmBank = new Sprite(Strings.get("atm"), 540, 96, 138, new Rect(510, 132, 60, 18), new Command(18, Strings.get("select"), Dialogs.atmListener), false);
                Sprite cityCafe = new Sprite(Strings.get("cafe"), 828, 90, 126, new Rect(780, 120, 90, 18), new Command(2019, Strings.get("select"), handler), false);
                                
                String[] names = new String[] { "Nh\u00e0 l\u00e1", "B\u00ecnh d\u00e2n", "Chung c\u01b0", "Bi\u1ec7t th\u1ef1" };
                // Each label i is drawn at positions[i], so both arrays must hold the same number
                // of entries.
                int[][] positions = new int[][] { new int[] { 20, 130 }, new int[] { 257, 394 }, new int[] { 711, 130 }, new int[] { 331, 130 } };
                
                for(int i = 0; i < names.length; i++)
                    scene.addObject(new Label(names[i], positions[i][0], positions[i][1], null));
                
                scene.addObject(entry1);
                scene.addObject(entry2);
                scene.addObject(entry3);
                scene.addObject(entry4);
                scene.addObject(atmBank);
                scene.addObject(ticketOffice);
                scene.addObject(cityCafe);

                scene.addObject(new RegionSpot(611, 165, Strings.get("buildings"), new Command(1103, Strings.get("select"), handler)));

				// Scene ids end up in mapId. setBuildingPath and the region commands (1103,
				// 11) read them back from here.
				scene.mapId = id;
				
				break;


            case 2:				
				// Map 2 alone uses RoomEditScreen; every other layout here is a plain MapCanvas.
				scene = new RoomEditScreen();
                
                scene.title = "HOME";                
                scene.tileMap = new SceneConfig(2);
				
				scene.addObject(new GateSpot(Strings.get("city"), 120, 324, new Rect(72, 324, 96, 12), 1, new Command(201, "", handler)));
				
				// Visitors get only the city gate, the house sprite, the name label and an
				// unlabelled Sprite. The farm gate and the inbox appear just on the player's own
				// house.
				if(visitedHouse == hero.id) scene.addObject(new GateSpot(Strings.get("farm"), 348, 144, new Rect(348, 108, 12, 72), 3, new Command(10, "", handler)));
				
				scene.addObject(new Sprite(Strings.get("house"), 276, 72, 102, new Rect(246, 96, 60, 18), new Command(202, Strings.get("select"), handler), false));
				
				if(visitedHouse == hero.id) scene.addObject(new Sprite(Strings.get("inbox"), 186, 72, 102, new Rect(168, 60, 36, 54), new Command(2020, Strings.get("select"), handler), false));
				
                scene.addObject(new Label(homeName, 192, 312, (visitedHouse == hero.id) ? rename : null));
                scene.addObject(new Sprite(new Rect(180, 48, 144, 60)));

				scene.mapId = id;
				
				break;
				
			// Maps 3 to 5 repeat map 2's layout with their own coordinates and city-gate commands
			// 301, 401 and 501.
			case 3:
				scene = new MapCanvas();
				
                scene.title = "HOME";
                
                scene.tileMap = new SceneConfig(3);				
                               
				scene.addObject(new GateSpot(Strings.get("city"), 108, 324, new Rect(72, 324, 72, 12), 1, new Command(301, "", handler)));
				
				if(visitedHouse == hero.id) scene.addObject(new GateSpot(Strings.get("farm"), 348, 132, new Rect(348, 108, 12, 60), 3, new Command(10, "", handler)));
				
				scene.addObject(new Sprite(Strings.get("house"), 268, 72, 102, new Rect(240, 96, 72, 18), new Command(302, Strings.get("select"), handler), false));
				
				if(visitedHouse == hero.id) scene.addObject(new Sprite(Strings.get("inbox"), 186, 72, 102, new Rect(168, 60, 36, 54), new Command(2020, Strings.get("select"), handler), false));
				
                scene.addObject(new Label(homeName, 192, 312, (visitedHouse == hero.id) ? rename : null));
                scene.addObject(new Sprite(new Rect(180, 48, 144, 60)));
                
				scene.mapId = id;
				break;
				
			case 4:
				scene = new MapCanvas();
								
                scene.title = "HOME";
                
                scene.tileMap = new SceneConfig(4);				
                				
				scene.addObject(new GateSpot(Strings.get("city"), 144, 348, new Rect(108, 348, 72, 12), 2, new Command(401, "", handler)));
				
				if(visitedHouse == hero.id) scene.addObject(new GateSpot(Strings.get("farm"), 396, 120, new Rect(396, 96, 12, 60), 3, new Command(10, "", handler)));
				
				scene.addObject(new Sprite(Strings.get("house"), 276, 72, 102, new Rect(240, 96, 72, 18), new Command(402, Strings.get("select"), handler), false));
				
				if(visitedHouse == hero.id) scene.addObject(new Sprite(Strings.get("inbox"), 186, 72, 102, new Rect(168, 60, 36, 54), new Command(2020, Strings.get("select"), handler), false));
				
                scene.addObject(new Label(homeName, 222, 336, (visitedHouse == hero.id) ? rename : null));
                scene.addObject(new Sprite(new Rect(180, 48, 144, 60)));                
				
				scene.mapId = id;
				
                
				break;
				
			case 5:
				scene = new MapCanvas();
				
                scene.title = "HOME";
                
                scene.tileMap = new SceneConfig(5);				
                				
				scene.addObject(new GateSpot(Strings.get("city"), 144, 348, new Rect(108, 348, 72, 12), 1, new Command(501, "", handler)));
				
				if(visitedHouse == hero.id) scene.addObject(new GateSpot(Strings.get("farm"), 396, 144, new Rect(396, 108, 12, 72), 1, new Command(10, "", handler)));
				
				scene.addObject(new Sprite(Strings.get("house"), 270, 78, 102, new Rect(234, 96, 84, 18), new Command(502, Strings.get("select"), handler), false));
				
				if(visitedHouse == hero.id) scene.addObject(new Sprite(Strings.get("inbox"), 186, 72, 102, new Rect(168, 60, 36, 54), new Command(2020, Strings.get("select"), handler), false));
				
                scene.addObject(new Label(homeName, 222, 336, (visitedHouse == hero.id) ? rename : null));
                scene.addObject(new Sprite(new Rect(180, 48, 144, 60)));                
				
				scene.mapId = id;                                
				break;
                
            case 6:
                scene = new MapCanvas();
                scene.tileMap = new SceneConfig(6);
                
				// Both gates send 601, back to the entertainment map 11. The game sprites send
				// 602, 603, 606 and 607.
				scene.addObject(new GateSpot(Strings.get("entertain"), 108, 324, new Rect(66, 324, 90, 12), 1, new Command(601, "", handler)));
				scene.addObject(new GateSpot(Strings.get("entertain"), 564, 324, new Rect(516, 324, 90, 12), 1, new Command(601, "", handler)));

                Sprite mGoldAtm = new Sprite(Strings.get("mGoldExchange"), 54, 192, 252, new Rect(30, 168, 54, 96), 
                        new Command(18, Strings.get("select"), Dialogs.atmListener), false);                    
                
                Sprite caroSprite = new Sprite(Strings.get("caro"), 96, 60, 102, new Rect(72, 96, 48, 18), new Command(602, Strings.get("select"), handler), false);
                Sprite coTuongSprite = new Sprite(Strings.get("coTuong"), 216, 60, 102, new Rect(192, 96, 48, 18), new Command(603, Strings.get("select"), handler), false);
                Sprite tienLenSprite = new Sprite(Strings.get("tienLen"), 336, 60, 102, new Rect(312, 96, 48, 18), new Command(606, Strings.get("select"), handler), false);
                Sprite phomSprite = new Sprite(Strings.get("phom"), 456, 60, 102, new Rect(432, 96, 48, 18), new Command(607, Strings.get("select"), handler), false);                    
                
                scene.addObject(caroSprite);
                scene.addObject(coTuongSprite);                
                scene.addObject(tienLenSprite);
                scene.addObject(phomSprite);
                scene.addObject(mGoldAtm);

                scene.addObject(new RegionSpot(167, 273, Strings.get("region"), new Command(1103, Strings.get("select"), handler)));
                scene.mapId = id;
                break;

            case 7:
                scene = null;			
				break;
                
            case 8:
                scene = null;
                break;
                
            case 9:
                scene = null;
                break;
				
			case 10:	// shopping area
				scene = new MapCanvas();
                scene.tileMap = new SceneConfig(10);
                

				// Both harbor gates send 1299, which leads to city map 1 at 744, 300.
				scene.addObject(new GateSpot(Strings.get("harbor"), 684, 180, new Rect(684, 144, 12, 72), 3, new Command(1299, "", handler)));
				scene.addObject(new GateSpot(Strings.get("harbor"), 318, 444, new Rect(288, 444, 60, 12), 1, new Command(1299, "", handler)));

				Sprite fashionShop = new Sprite(Strings.get("fashion"), 107, 85, 120, new Rect(72, 120, 72, 18), new Command(1002, Strings.get("select"), handler), false);

				Sprite hatShop = new Sprite(Strings.get("hat"), 192, 85, 120, new Rect(156, 120, 72, 18), new Command(1003, Strings.get("select"), handler), false);

				Sprite shoeShop = new Sprite(Strings.get("shoes"), 276, 85, 120, new Rect(240, 120, 72, 18), new Command(1004, Strings.get("select"), handler), false);

				Sprite salon = new Sprite(Strings.get("salons"), 557, 85, 120, new Rect(522, 120, 66, 18), new Command(1005, Strings.get("select"), handler), false);
				
				Sprite hairShop = new Sprite(Strings.get("hair"), 642, 85, 120, new Rect(606, 120, 72, 18), new Command(1006, Strings.get("select"), handler), false);

				Sprite office = new Sprite(Strings.get("vp"), 474, 85, 120, new Rect(432, 120, 78, 18), new Command(1009, Strings.get("select"), handler), false);
				
                Sprite garage = new Sprite(Strings.get("gara"), 144, 278, 318, new Rect(102, 312, 78, 18), new Command(1008, Strings.get("select"), handler), false);
				
                Sprite shoppingAtm = new Sprite(Strings.get("atm"), 228, 276, 312, new Rect(198, 312, 60, 18), 
                        new Command(18, Strings.get("select"), Dialogs.atmListener), false);
                
                Sprite shoppingCafe = new Sprite(Strings.get("cafe"), 636, 318, 354, new Rect(552, 288, 36, 72), new Command(2019, Strings.get("select"), handler), false);
				
				
				scene.addObject(fashionShop);
				scene.addObject(hatShop);
				scene.addObject(shoeShop);
				scene.addObject(salon);
				scene.addObject(hairShop);
				scene.addObject(office);
				scene.addObject(garage);
				scene.addObject(shoppingAtm);
				scene.addObject(shoppingCafe);
				
				scene.addObject(new RegionSpot(372, 140, Strings.get("region"), new Command(1103, Strings.get("select"), handler)));
				
				scene.mapId = id;                                                
				break;
			
			case 11:	// entertain
				scene = new MapCanvas();
                scene.tileMap = new SceneConfig(11);

				scene.addObject(new GateSpot(Strings.get("harbor"), 216, 396, new Rect(180, 396, 72, 12), 1, new Command(1299, "", handler)));

				// Joining sends 1104, which leads to map 6; the cafe sends 2019 like the other
				// cafes.
				Sprite entertain = new Sprite(Strings.get("entertain"), 216, 132, 174, new Rect(144, 168, 144, 18), new Command(1104, Strings.get("join"), handler), false);                              
                Sprite entertainmentCafe = new Sprite(Strings.get("cafe"), 390, 108, 138, new Rect(348, 132, 84, 18), new Command(2019, Strings.get("select"), handler), false);
			
				scene.addObject(entertain);
				scene.addObject(entertainmentCafe);

                scene.addObject(new RegionSpot(107, 237, Strings.get("region"), new Command(1103, Strings.get("select"), handler)));
                scene.mapId = id;                
				break;
				
            default:
                scene = null;
				
                break;
		}
		
		// Maps 7 to 9 and unknown ids have no layout; the caller keeps the scene it has.
		if(scene == null) return null;
		
		// Butterflies per map: 2 on house maps 2 to 5, none on map 6, 4 everywhere else.
		int butterflyCount = 4;				
		
		// For example, id 3 gives 2 butterflies, id 6 gives 0 and id 10 keeps 4.
		if(id >= 2 && 5 >= id) butterflyCount = 2;
		else if(6 == id) butterflyCount = 0;
		
		for(int i=0 ; i<butterflyCount ; i++)
		{			
            MoveEffect butterfly = new MoveEffect();			
			// Each butterfly starts at a random point inside the spawn area. Its target is the far
			// corner of that area.
			butterfly.x = MathUtil.random(scene.tileMap.spawnWidth);
			butterfly.y = MathUtil.random(scene.tileMap.spawnHeight);
			butterfly.startX = butterfly.x;
			butterfly.startY = butterfly.y;
			butterfly.targetX = (scene.tileMap.spawnWidth);
			butterfly.targetY = (scene.tileMap.spawnHeight);			            
            
			scene.addObject(butterfly);
		}
		
        
		// The hero is added after all the objects, with the last flag set to true.
		// Every scene built here therefore contains the hero.
		scene.addActor(hero, x, y, true);
		
		(scene.cameraX).offset = 0;
		(scene.cameraY).offset = 0;
		(scene.cameraX).target = 0;
		(scene.cameraY).target = 0;
		
		// The camera offsets and targets were just zeroed, so each new scene starts without camera
		// offset and with its key state cleared.
		scene.clearKeys();
		
		return scene;
	}
	/**
	 * Opens a popup at the object's on-screen position. items must hold at least one entry,
	 * because items[0] is read to pick the first selection.
	 */
	public static void showMenu(Sprite selectedObject, MenuItem[] items)
	{
		Popup popup = new Popup(selectedObject.x - currentScene.cameraX.offset, selectedObject.y, Display.width, Display.height, true);

		for(int i=0 ; i<items.length ; i++)
		{
			items[i].popup = popup;
			
			// Any item's command label is replaced by the localized select string.
			if(items[i].command != null) items[i].command.label = Strings.get("select");			
						
			if(items[i] instanceof CommandMenuItem)
			{
				((CommandMenuItem)items[i]).bind(Event.selectKey, Game.keyHandler);
				((CommandMenuItem)items[i]).alignment = Graphics.TOP | Graphics.HCENTER;
			}
			else if(items[i] instanceof TextLabel)
				((TextLabel)items[i]).bind(Game.menuHandler, null);
		}
		
		popup.items = items;
		popup.visible = true;

		// For the ticket-office menu, whose first item is a TextLabel heading, a non-focusable
		// heading makes the selection start at 1.
		popup.setSelected(items[0].focusable ? 0 : 1);
		popup.font = Dialogs.font;
		
		// Buildings get their popup raised by Theme.titleBarHeight; other objects use their raw
		// position minus the camera offsets.
		if(selectedObject instanceof Building)
			popup.setPosition(selectedObject.x - currentScene.cameraX.offset, selectedObject.y - Theme.titleBarHeight - currentScene.cameraY.offset);
		else
			popup.setPosition(selectedObject.x - currentScene.cameraX.offset, selectedObject.y - currentScene.cameraY.offset);
		
		popup.open(true, -1, 1);
		popup.setAnimated(false);
	}	
	public static void prefetchTileIcons()
	{
        // Used as a set: keys are tile ids, and the value is one shared marker object.
        Hashtable<Object,Object> ids = new Hashtable<Object,Object>();
		
		Object marker = new Object();
		
		for(int i=0 ; i<currentScene.actors.size() ; i++)
		{
			Building b = currentScene.actors.get(i);
			
			// Null and inactive entries contribute no tiles.
			if(b == null || !b.active) continue;
			
			Tile[] tiles = b.tiles;
			
			for(int j=0 ; j<tiles.length ; j++)
				ids.put(new Integer(tiles[j].id), marker);
		}		
		
		Game.prefetchIcons(ids);
	}

}
