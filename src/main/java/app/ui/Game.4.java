package app.ui;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;
import lib.List;
import lib.TextBox;

public final class Game extends BrowserCanvas implements CommandListener {
   public WebClient webClient = null;
   public Display display = null;
   public Vector pages = new Vector(4);
   public DocumentPainter currentPage = null;
   public byte pageState = -1;
   private int currentIndex = -1;
   public int counter = 0;
   public int cursorIndex = 0;
   private byte modeChanged;
   public byte viewMode = 0;
   public int maxTextLength;
   public static boolean busy;
   public int[] colors = null;
   public static int counter2;
   public String homeUrl = WebClient.configLabels[1];
   public MenuPanel commandHandler = null;
   public MenuPanel leftMenu = null;
   private Vector historyList = null;
   public byte choiceIndex = -1;
   public static ArrayUtil activePage;
   private static Vector bookmarks;
   private static Vector bookmarkUrls;
   private static Vector bookmarks2;
   public static String pendingUrl;
   public static String currentTitle;
   private String pendingUrl2 = "";
   public CookieJar cache = new CookieJar();
   private static long lastTime;
   public Stack navStack = new Stack();
   public static String currentUrl;
   private static boolean initialized;
   public Hashtable cacheEntries = null;
   private boolean flag = false;
   Handler aboutItem = new Handler(WebClient.menuLabels[1], (short)-1);
   private Command backCommand;
   Handler backItem;
   Handler exitCommand;
   Command okCommand;
   private Command goCommand;
   private Command addrCmd;
   private Command saveUrlCommand;
   private Command okCommand2;
   private Command cancelCmd;
   private Command backCmd2;
   private Command addCommand;
   Command cancelCommand;
   Command clearCommand;
   Command bookmarkCommand;
   private Command moreCommand;
   Command backToMenuCmd;
   private Command backCommand2;
   private Command backCommand3;
   private Command backCommand4;
   private Command exitCommand2;
   Command returnCommand;
   public static int loadCount;
   private int caretPos;
   public static int screenWidth;
   public static int screenHeight;

   private void sendKey(int key) {
      this.dispatchKey(key, 0);
   }

   private void dispatchKey(int key, int arg) {
      this.getCurrentPage().dispatchCommand(key, arg);
   }

   public final void commandAction(Command command, Displayable displayable) {
      try {
         // An implicit selection arrives as an unlabeled command of type 1, so for any ChoiceForm
         // whose listType is not 2 it is handled as that form's own select command.
         if (command.getLabel().length() == 0 && command.getCommandType() == 1 && displayable instanceof ChoiceForm && ((ChoiceForm)displayable).listType != 2) {
            command = ((ChoiceForm)displayable).selectCommand;
         }

         // Handler commands are settled entirely in this switch and return at its end, so they
         // never reach the field comparisons below.
         if (command instanceof Handler) {
            Handler handler = (Handler)command;
            switch(handler.id) {
            case 600: {
               int snippetIndex;
               // An index of -1 means nothing is selected, and the command then does nothing.
               if ((snippetIndex = ((List)displayable).getSelectedIndex()) != -1) {
                  String snippet = (String)bookmarks.elementAt(snippetIndex);
                  // The screen that opened this list must be on top of navStack, because the
                  // chosen text goes into that screen.
                  Displayable previous = (Displayable)this.navStack.pop();

                  // insert the chosen text into the input screen it was picked for
                  try {
                     if (previous instanceof TextBox) {
                        TextBox textBox = (TextBox)previous;
                        // A text that doesn't fit is refused. For example, with a max size of 100,
                        // 90 characters already entered and a 15-character snippet, 15 > 10 is
                        // refused. The screen is pushed back so the stack keeps it while the list
                        // stays shown.
                        if (snippet.length() > textBox.getMaxSize() - textBox.size()) {
                           this.showUrl(WebClient.infoMessages[98], null);
                           this.navStack.push(textBox);
                           return;
                        }

                        try {
                           // The text goes in at the caret. If insertion throws, it is appended at
                           // the end instead.
                           textBox.insert(snippet, textBox.getCaretPosition());
                        } catch (Exception e) {
                           textBox.setString(new StringBuffer().append(textBox.getString()).append(snippet).toString());
                        }
                     } else if (previous instanceof Form) {
                        Form form = (Form)previous;

                        // Only the first TextField of the form receives the text, and the loop
                        // stops after it.
                        for(int i = 0; i < form.size(); ++i) {
                           Item item;
                           if ((item = form.get(i)) instanceof TextField) {
                              TextField textField = (TextField)item;
                              if (snippet.length() > textField.getMaxSize() - textField.size()) {
                                 this.showUrl(WebClient.infoMessages[98], null);
                                 this.navStack.push(form);
                                 return;
                              }

                              try {
                                 textField.insert(snippet, textField.getCaretPosition());
                              } catch (Exception e) {
                                 textField.setString(new StringBuffer().append(textField.getString()).append(snippet).toString());
                              }
                              break;
                           }
                        }
                     }
                  } catch (Exception e) {
                     // Any failure here reopens the bookmarks. The previous screen has already
                     // been popped and is not pushed back.
                     this.openBookmarks();
                     return;
                  }

                  // The previous screen is shown again even when a Form had no TextField and
                  // nothing was inserted.
                  this.display.setCurrent(previous);
                  return;
               }
               break;
            }
            case 601: {
               int selectedIndex;
               if ((selectedIndex = ((List)displayable).getSelectedIndex()) != -1) {
                  // The vector and the list are trimmed at the same index so that their positions
                  // stay aligned.
                  bookmarks.removeElementAt(selectedIndex);
                  ((List)displayable).delete(selectedIndex);
                  return;
               }
               break;
            }
            case 602:
               // Confirmation is asked only for a non-empty collection. The list is pushed so that
               // the exitCommand2 branch below can pop it.
               if (!bookmarks.isEmpty()) {
                  this.navStack.push((List)displayable);
                  Bytes.showAlert(this.display, WebClient.infoMessages[117], displayable, 0, 0, this.exitCommand2);
                  return;
               }
               break;
            case 603:
               this.display.setCurrent((Displayable)this.navStack.pop());
               return;
            case 604: {
               int selectedIndex;
               if ((selectedIndex = ((List)displayable).getSelectedIndex()) != -1) {
                  this.navStack.push(displayable);
                  String text = (String)bookmarks.elementAt(selectedIndex);
                  // Editing room is the entry's length plus 512, capped at maxTextLength. For
                  // example, a 300-character entry with a limit of 1000 gets 812.
                  int maxSize = Math.min(text.length() + 512, this.maxTextLength);
                  // the title carries the entry's index, read back when the edit is saved
                  TextBox textBox = new TextBox(new StringBuffer().append("[").append(selectedIndex).append("]").toString(), text, maxSize, 0);
                  textBox.addCommand(new Handler(WebClient.infoMessages[36], (short)605));
                  textBox.addCommand(new Handler(WebClient.infoMessages[40], (short)606, 3, 3));
                  textBox.setCommandListener(this);
                  this.display.setCurrent(textBox);
                  return;
               }
               break;
            }
            case 605: {
               TextBox textBox = (TextBox)displayable;
               String title = textBox.getTitle();
               String text = textBox.getString();
               // This reads back the index from the "[n]" title built when editing began, so "[7]"
               // gives 7. Changing that title format breaks this parse.
               int entryIndex = Integer.parseInt(title.substring(1, title.length() - 1));
               List list = (List)this.navStack.pop();
               // Saving an empty text deletes the entry instead of storing it.
               if (Bytes.isEmpty(text)) {
                  bookmarks.removeElementAt(entryIndex);
                  list.delete(entryIndex);
               } else {
                  bookmarks.setElementAt(text, entryIndex);
                  // Only the list label is cut to 100 characters. The vector keeps the full text.
                  if (text.length() > 100) {
                     text = text.substring(0, 100);
                  }

                  list.set(entryIndex, text, null);
               }

               this.display.setCurrent(list);
               return;
            }
            case 606:
               this.display.setCurrent((List)this.navStack.pop());
               return;
            case 607:
               this.queueMessage(((TextBox)displayable).getString(), this);
               return;
            case 608:
               this.showHome();
               return;
            case 700: {
               int selectedIndex;
               if ((selectedIndex = ((List)displayable).getSelectedIndex()) != -1) {
                  String url = (String)bookmarks2.elementAt(selectedIndex);
                  // The URL box pushed before the recent list opened must be on top of navStack.
                  TextBox textBox = (TextBox)this.navStack.pop();
                  textBox.setString(url);
                  this.display.setCurrent(textBox);
                  return;
               }
               break;
            }
            case 800: {
               String number;
               // An empty number returns to the bookmarks. Otherwise the canvas is shown first and
               // the number is opened as a tel: URI.
               if ((number = ((TextBox)displayable).getString()) != null && number.length() != 0) {
                  this.showHome();
                  this.openExternal(new StringBuffer().append("tel:").append(number).toString());
                  return;
               }

               this.openBookmarks();
               return;
            }
            case 900: {
               int selectedIndex;
               if ((selectedIndex = ((List)displayable).getSelectedIndex()) != -1) {
                  try {
                     String query = (String)bookmarkUrls.elementAt(selectedIndex);
                     // The form that opened this list must be on top of navStack, with its query
                     // field at index 0. Any failure is ignored and the command does nothing.
                     Form form = (Form)this.navStack.pop();
                     ((TextField)form.get(0)).setString(query);
                     this.display.setCurrent(form);
                     return;
                  } catch (Exception e) {
                  }
               }
               break;
            }
            default:
               break;
            }

            return;
         }
      } catch (Exception e) {
         this.showHome();
      }

      try {
         DocumentPainter page = this.getCurrentPage();
         if (displayable instanceof TextBox) {
            TextBox textBox = (TextBox)displayable;
            String text = textBox.getString();
            // Non-blank text becomes a new page before the canvas is shown. Blank text just closes
            // the box.
            if (command == this.backCommand) {
               if (text != null && text.trim().length() > 0) {
                  ArrayUtil newPage = new ArrayUtil();
                  this.initPage(newPage, new String[]{text, null, null, null, null, null}, (byte)1);
                  this.createPage((byte)2, newPage, null, (byte)0, (byte)0);
               }

               this.showHome();
               return;
            }

            if (command == this.okCommand) {
               ArrayUtil item = page.getSelectedItem();
               short focus = item.focusIndex;
               // The text is written into the field of the focused item, which is reached through
               // focusIndex and then fieldIndices.
               short fieldIndex = item.fieldIndices[focus];
               ((Row)item.fields.elementAt(fieldIndex)).value = text;
               this.showHome();
            } else if (command == this.goCommand) {
               String trimmed;
               if (!Bytes.isEmpty(text) && !Bytes.isEmpty(trimmed = text.trim())) {
                  // The scheme is stripped only to decide what goes into the recent list. The
                  // trimmed text is what gets opened, scheme included.
                  String host = trimmed;
                  if (!Bytes.isEmpty(trimmed)) {
                     if (host.startsWith("http://")) {
                        host = host.substring(7);
                     }

                     if (host.startsWith("https://")) {
                        host = host.substring(8);
                     }

                     // Only text that passes the host check is recorded, so malformed input is
                     // still opened but not remembered.
                     if (Bytes.isValidHost(host)) {
                        this.addRecentEntry(host, bookmarks2);
                     }
                  }

                  this.openUrlTo(trimmed, null, -1);
               }

               this.showHome();
            } else if (command == this.saveUrlCommand) {
               // The search text is kept so that the next find box (action 35) opens prefilled
               // with it.
               this.pendingUrl2 = text;
               this.getCurrentPage().findText(text);
               this.showHome();
            } else if (command != this.backToMenuCmd && command != this.backCommand2) {
               if (command == this.clearCommand) {
                  textBox.setString("");
               } else if (command != this.bookmarkCommand && command != this.moreCommand) {
                  if (command == this.addCommand) {
                     this.navStack.push(this.display.getCurrent());
                     this.showGroupList();
                  } else if (command == this.cancelCommand) {
                     this.queueMessage(textBox.getString(), (Displayable)null);
                  } else if (command == this.backCommand3) {
                     this.setFontSizeFromInput(text);
                  }
               } else {
                  this.navStack.push(this.display.getCurrent());
                  this.showBookmarks();
               }
            } else {
               this.showHome();
            }

            // Every TextBox command that doesn't return early refreshes the canvas.
            this.refreshView();
            return;
         }

         if (displayable instanceof List) {
            if (command != this.backToMenuCmd && command != this.backCommand2) {
               // The list's selection flags are copied into Preferences.flags in place before they
               // are cleared.
               if (command == this.backCmd2) {
                  ((List)displayable).getSelectedFlags(Preferences.flags);
                  this.clearSelected(Preferences.flags);
               } else if (command == this.okCommand2) {
                  this.showImageZoom(((List)displayable).getSelectedIndex());
               } else if (command == this.cancelCmd) {
                  this.onMenuSelect(((List)displayable).getSelectedIndex());
               }
            } else {
               // Leaving a list with a back command discards every screen still on navStack.
               if (this.navStack != null) {
                  this.navStack.removeAllElements();
               }

               this.showHome();
            }

            this.refreshView();
            return;
         }

         if (displayable instanceof Form) {
            Form form = (Form)displayable;
            // These forms hold the query TextField at index 0 and, for addrCmd, a ChoiceGroup at
            // index 1.
            if (command != this.backCommand4 && command != this.backToMenuCmd && command != this.backCommand2) {
               TextField textField = (TextField)form.get(0);
               if (command == this.addrCmd) {
                  ChoiceGroup choiceGroup = (ChoiceGroup)form.get(1);
                  String query = textField.getString();
                  // currentTitle is what openTemplateUrl substitutes for %s, so it must be set
                  // before that call.
                  currentTitle = query;
                  this.addRecentEntry(query, bookmarkUrls);
                  this.choiceIndex = (byte)choiceGroup.getSelectedIndex();
                  this.showHome();
                  // The choice group is removed only after its index has been read into
                  // choiceIndex.
                  form.delete(1);
                  this.openTemplateUrl();
                  return;
               }

               if (command == this.bookmarkCommand) {
                  this.navStack.push(form);
                  this.showBookmarks();
                  return;
               }

               if (command == this.clearCommand) {
                  textField.setString("");
                  return;
               }

               if (command == this.cancelCommand) {
                  this.queueMessage(textField.getString(), (Displayable)null);
                  return;
               }

               if (command == this.addCommand) {
                  this.navStack.push(form);
                  this.showHistoryList();
               }

               return;
            }

            this.showHome();
            return;
         }

         if (command == this.backToMenuCmd || command == this.backCommand2) {
            this.showHome();
            return;
         }

         if (command == this.exitCommand2) {
            // This confirms clearing the collection. It pops the list pushed when confirmation was
            // asked and shows the canvas instead of that list.
            bookmarks.removeAllElements();
            this.display.setCurrent(this);
            this.navStack.pop();
            return;
         }

         if (command == this.returnCommand) {
            this.display.setCurrent((Displayable)this.navStack.pop());
         }

         return;
      } catch (Exception e) {
         this.showHome();
         return;
      }
   }

   private final void openTemplateUrl() {
      Object[] objectArray;
      String template;
      // The template is the second element of the current item. With no item, or with fewer than
      // two elements, nothing is opened.
      if ((template = (objectArray = this.getCurrentItem()) != null && objectArray.length > 1 ? (String)objectArray[1] : null) != null) {
         String url = Bytes.replace(template, "%s", TextUtil.encode(currentTitle, null));
         this.openUrlTo(url, null, 0);
      }
   }

   private void showHome() {
      this.display.setCurrent(this);
   }

   public final void handleAction(byte action) {
      // -128 is passed as arg when the action carries no argument.
      this.dispatchAction(action, (byte)-128, null);
   }

   public final void dispatchAction(byte action, byte arg, Object data) {
      switch(action) {
      case -127:
         // When the page does not take the input, this action exits the application.
         if (!this.getCurrentPage().beginInput(action, (byte)-1, null)) {
            this.exitApp();
         }
         break;
      case -124:
         this.getCurrentPage().setSelection(this.getCurrentPage().getCurrentItem(), arg);
         return;
      case -122:
         // Only this case guards against a missing currentPage. Action -121 assumes a page is
         // present.
         if (this.currentPage == null) {
            return;
         }

         this.currentPage.activeHandler.select(arg);
         return;
      case -121:
         this.getCurrentPage().activeHandler.select(arg);
         return;
      case -120:
         this.forwardToTab(arg, data);
         return;
      case -104:
         this.showSizeBox();
         return;
      case -102:
         return;
      case -101:
         return;
      case -100:
         this.buildSettingsForm();
         return;
      case 1:
         // After a rotation (action 37), the lp_navi page is reloaded from history before the
         // start page opens. History entries hold their page at index 2.
         if (this.modeChanged == 1) {
            for(int i = 0; i < this.historyList.size(); ++i) {
               String url = ((ArrayUtil)((Object[])this.historyList.elementAt(i))[2]).url;
               if ("ext:lp:lp_navi".equals(url)) {
                  this.loadSpecialPage(url);
                  break;
               }
            }

            this.modeChanged = 0;
         }

         this.openUrl("ext:startpage");
         return;
      case 2:
         if (!this.getCurrentPage().isInteractive()) {
            String initialUrl = Bytes.isEmpty(pendingUrl) ? "" : pendingUrl;
            // The box is offered only when the page is not interactive. It is prefilled with
            // pendingUrl, holds up to 2048 characters and uses constraint 4, the URL input mode.
            TextBox textBox = new TextBox("URL", initialUrl, 2048, 4);
            textBox.addCommand(this.goCommand);
            textBox.addCommand(this.moreCommand);
            textBox.addCommand(this.clearCommand);
            textBox.addCommand(this.addCommand);
            textBox.addCommand(this.cancelCommand);
            textBox.addCommand(this.backCommand2);
            textBox.setCommandListener(this);
            this.display.setCurrent(textBox);
         }

         return;
      case 3:
         return;
      case 4: {
         ArrayUtil favorites;
         if ((favorites = this.findLoadedPage("lp_favor")) != null) {
            this.getActivePage().addItem(favorites);
            this.getActivePage().refreshBars();
            this.refreshView();
         }

         return;
      }
      case 5:
         this.openStartPage();
         return;
      case 7:
         this.openUrl("ext:lp:lp_help");
         return;
      case 8:
         this.openUrl("ext:lp:lp_history");
         return;
      case 11:
         this.getCurrentPage().navigate((byte)1);
         return;
      case 12:
         this.getCurrentPage().navigate((byte)-1);
         return;
      case 13: {
         ArrayUtil selected = this.getCurrentPage().getSelectedItem();
         // An item of kind 1 is shown with panel kind 4, and every other item with kind 0.
         int kind = selected.kind == 1 ? 4 : 0;
         String title = null;
         String url = null;

         try {
            // When reading the title or the URL throws, the panel gets null for what was not read.
            title = selected.getTitle();
            url = selected.url;
         } catch (Exception e) {
         }

         DocumentPainter infoPage = new DocumentPainter(this, (byte)5);
         this.forwardToCurrent(infoPage);
         ArrayUtil emptyItem = new ArrayUtil();
         InfoPanel panel = new InfoPanel(this, infoPage);
         panel.init();
         infoPage.setPanel(panel);
         infoPage.addItem(emptyItem);
         panel.show(kind, title, url);
         this.refreshView();
         return;
      }
      case 14:
         this.reloadPage();
         return;
      case 21:
         this.switchPage((byte)1);
         this.refreshView();
         return;
      case 22:
         this.switchPage((byte)-1);
         this.refreshView();
         return;
      case 23:
         this.openDefaultPage();
         this.refreshView();
         return;
      case 24:
         this.removeCurrentPage();
         this.refreshView();
         return;
      case 25:
         this.removeOtherPages();
         this.refreshView();
         return;
      case 28:
         this.handleSelection((byte)1);
         this.refreshView();
         return;
      case 29:
         this.handleSelection((byte)0);
         this.refreshView();
         return;
      case 30:
         this.showMenu();
         return;
      case 33:
         this.showPageInfo();
         return;
      case 34:
         this.showOptionsMenu();
         return;
      case 35: {
         TextBox textBox = new TextBox(WebClient.commandLabels[46], this.pendingUrl2, 512, 0);
         textBox.addCommand(this.saveUrlCommand);
         textBox.addCommand(this.backToMenuCmd);
         textBox.addCommand(this.clearCommand);
         textBox.addCommand(this.bookmarkCommand);
         textBox.addCommand(this.cancelCommand);
         textBox.setCommandListener(this);
         this.display.setCurrent(textBox);
         return;
      }
      case 36:
         this.showZoomMenu();
         return;
      case 37:
         // The scroll position is reset, and width and height are passed swapped to match the new
         // orientation. modeChanged makes action 1 reload the navigation page.
         Scroller.position = 0;
         this.rotated = !this.rotated;
         this.modeChanged = 1;
         this.relayout();
         this.sizeChanged(screenHeight, screenWidth);
         this.clearIcons();
         this.refreshView();
         return;
      case 38:
         this.showBookmarkList(1);
         return;
      case 39:
         this.showHomeScreen();
         return;
      case 41:
         this.openFromArray(data);
         return;
      case 43:
         this.startSearch((ArrayUtil)data);
         return;
      case 44:
         this.openNewPage(0);
         return;
      case 45:
         this.pushPage(0);
         return;
      case 47:
         this.downloadLink();
         return;
      case 48:
         this.shareLink();
         return;
      case 50:
         this.submitForm(this.getCurrentPage(), (String[])data, (byte)0);
         return;
      case 51:
         return;
      case 52:
         // When the page does not take the input, settings are reset. Otherwise nothing more
         // happens here.
         if (!this.getCurrentPage().beginInput(action, (byte)-1, null)) {
            this.resetSettings();
            return;
         }
         break;
      case 54:
         this.checkUpdate(0);
         return;
      case 55:
         this.display.setCurrent(null);
         return;
      case 56:
         this.setFontSize(2);
         return;
      case 57:
         this.setFontSize(1);
         return;
      case 58:
         this.setFontSize(0);
         return;
      case 61:
         this.saveImage();
         return;
      case 63:
         this.shareCurrentPage();
         return;
      case 67:
         this.setEncoding(0);
         return;
      case 68:
         this.setEncoding(1);
         return;
      case 69:
         this.openAboutPage();
         return;
      case 72:
      case 73: {
         if (action == 72) {
            Preferences.mode = 0;
         } else {
            Preferences.mode = 1;
            DocumentPainter page = this.getCurrentPage();
            ArrayUtil selected = page.getSelectedItem();
            // remember the position of the focused item
            if (selected.isReady() && page.flags2 == 0 && selected.focusIndex != -1) {
               selected.savedX = selected.itemX[selected.focusIndex];
               selected.savedY = selected.itemY[selected.focusIndex];
            }
         }

         // apply runs after mode is set, so it sees the new value.
         Preferences.apply();
         return;
      }
      case 81:
         this.showPhoneNumberBox("");
         return;
      case 99:
         this.applyFormValues((ArrayUtil)data);
         return;
      case 100:
         this.loadSettings((ArrayUtil)data);
         return;
      case 101:
      case 102:
         this.getCurrentPage().activateLink();
         return;
      case 103:
         this.saveDownload((ArrayUtil)data);
         return;
      case 105:
         this.startDownload((ArrayUtil)data);
         return;
      case 106:
         this.showInputBox();
         return;
      case 119:
         return;
      case 120:
         this.showKeyMenu(this.getCurrentPage());
         return;
      default:
         break;
      }
   }

   private void saveImage() {
      try {
         ArrayUtil selected = this.getCurrentPage().getSelectedItem();
         byte[] imageData;
         // Without image bytes there is nothing to save, and the method returns quietly.
         if ((imageData = DocumentPainter.getImageData(selected, selected.focusIndex)) == null || imageData.length == 0) {
            return;
         }

         String fileName;
         if ((fileName = DocumentPainter.getImageUrl(selected, selected.focusIndex)) != null) {
            // Only the part after the last '/' (character 47) is kept as the file name. For
            // example, ".../img/a.png" gives "a.png".
            fileName = fileName.substring(fileName.lastIndexOf(47) + 1);
         }

         byte[] fileNameBytes = Bytes.toBytes(fileName);
         // The image bytes are parked on the active page for the download form to use. Any
         // exception abandons the save without a message.
         this.getActivePage().data = imageData;
         byte[] label = Bytes.toBytes(WebClient.fileLabels[28]);
         this.showDownloadForm(this.getCurrentPage(), label, fileNameBytes, "ext:ds", false);
         return;
      } catch (Exception e) {
         return;
      }
   }

   private void showMenu() {
      ChoiceForm choiceForm = new ChoiceForm(WebClient.commandLabels[35], 3);
      choiceForm.append(WebClient.commandLabels[36], null);
      choiceForm.append(WebClient.commandLabels[37], null);
      choiceForm.append(WebClient.commandLabels[38], null);
      choiceForm.append(WebClient.commandLabels[48], null);
      choiceForm.setSelectedIndex(0, true);
      choiceForm.addCommand(this.cancelCmd);
      choiceForm.addCommand(this.backToMenuCmd);
      choiceForm.setCommandListener(this);
      this.display.setCurrent(choiceForm);
      this.refreshView();
   }

   private final void forwardToTab(int action, Object data) {
      DocumentPainter page = this.getCurrentPage();
      byte code = (byte)action;
      // A page with a pending handler takes the action first. Otherwise only a selected item with
      // a form receives it, and anything else drops the action.
      if (page.isPending()) {
         page.activeHandler.handle(code, data);
         return;
      }

      ArrayUtil selected;
      if ((selected = page.getSelectedItem()).hasForm()) {
         selected.formHandler.handle(code, data);
      }
   }
}
