import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet that owns the game canvas, its forms, the HTTP connection and the image cache built from
 * packed resource files.
 */
public class MainMidlet extends MIDlet implements CommandListener {
  public Command okCommand;
  public Command exitCommand;
  public Command submitCommand;
  public Command helpCommand;

  public Command retryCommand;

  public Command menuCommand;

  /**
   * Byte lengths of the bundled raw files: entries 0 to 13 belong to the lettered files, 14 to
   * "title" and 15 to "wall", as used by loadRawData.
   */
  public static final int[] resourceSizes = { 3895, 3031, 2063, 6557, 3956, 3405, 2497, 3260, 5782, 4324, 2394, 2547, 2868, 631, 3436, 8769 };
  
  /**
   * Twelve bytes written after each image slice so that Image.createImage sees a complete PNG with
   * a zero-length trailing chunk.
   */
  public static final byte[] pngEndChunk = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

  public static final int modeAnchor = 2;

  public static final byte STATE_DONE = 4;

  public static final byte STATE_LOADING = 2;

  public static final byte STATE_IDLE = 1;

  public static final byte STATE_PAUSED = 3;

  public static final byte STATE_NONE = 0;

  public static final byte STATE_RUNNING = 1;

  public short imageWidth = 150;
  public short imageHeight = 18;

  public short digitHeight;

  public short digitWidth;

  public long frameTimes[];

  public static final short maxRows = 31;

  private DataOutputStream requestStream;
  private DataInputStream responseStream;

  public static final int RETRY_LIMIT = 3;

  public static final byte MODE_PLAY = 5;

  public static final short headerSize = 12;

  public static final int timeoutMs = 3196;

  public static final byte maxCache = 5;

  public static final byte minCache = 5;

  String localHost;

  private TextField nameField;
  private TextField inputField;
  private TextField scoreField;

  public Vector highScores;

  public String resourcePath;
  private HttpConnection connection;
  long savedTimer;
  String sessionId;

  int retryCount;

  String playerName;
  String statusText;

  public String serverHost;
  public Form settingsForm;
  public Form menuForm;
  public Form inputForm;
  public byte stage;
  public Form aboutForm;

  public List choiceList;

  String errorMessage;
  public Image digitImage;
  /**
   * Holds four elements per pack, in order: int[3] info (pack index, header length, first name
   * index), the raw bytes, the name array and the length array. Pack n starts at element n*4.
   */
  Vector packEntries = new Vector();
  /**
   * Flat pairs of key then Image, so entry i is at i*2 and i*2+1.
   */
  Vector loadedImages = new Vector();

  public MainDisplay game;

  /**
   * Saves the bytes overwritten by pngEndChunk so the pack data can be put back after each image
   * is built.
   */
  byte savedEnd[] = new byte[pngEndChunk.length];

  /**
   * Saves the bytes overwritten by the rebuilt header; readPack sizes it to the header length.
   */
  byte savedHeader[] = null;

  byte headerBuffer[] = null;

  public String query;

  public int port;

  public void copyBytes(byte dst[], int dstOffset, byte src[], int srcOffset, int length)
  {
  //Permet la copie de Bytes de type byte[] d'un tableau vers un autre à partir de decalage dans les tableaux de depart ( src ) ou 'arrivee ( dst )
    // Dst : Tableau de destination, dstOffset : decalage dans dst, src : Tableau source, srcOffset : decalage dans 'src' et length : longueur des données a effectuées entre les 2 tableaux src et dst...
    try {
      System.arraycopy(src, srcOffset, dst, dstOffset, length);
    } catch (Exception ex) {
    //Les erreurs de copie sont ignorées
    }
  }


  public void clearCache()
  {
  //Permet de virer tous les elements de packEntries
    packEntries.removeAllElements();
  }

  public Image loadImage(String key, int packIndex)
  {
  //Permet de charger une image donnée en parametre 'key' depuis le pack d'indice 'packIndex' dans packEntries...
  //Renvoie null en cas d'erreur lors de la création de l'image...
    try {
    //Boucle for pour vérifier si l'image est déjà chargée dans loadedImages
      for (int idx = 0; idx < loadedImages.size() / 2; idx++)
        if (((String)loadedImages.elementAt(idx * 2)).compareTo(key) == 0)
          return (Image)loadedImages.elementAt(idx * 2 + 1);
          
      Image image = null;
      // Elements are read by position, so this only works while packEntries keeps its four-element
      // groups.
      int[] packInfo = (int[])packEntries.elementAt(packIndex * 4);
      byte[] rawData = (byte[])packEntries.elementAt(packIndex * 4 + 1);
      String[] resourceNames = (String[])packEntries.elementAt(packIndex * 4 + 2);
      int[] resourceLengths = (int[])packEntries.elementAt(packIndex * 4 + 3);
      int offset = 0;
      // offset adds up the lengths of the resources placed before the one we want, so the loop has
      // to run in name order.
      for (int k = packInfo[2]; k < resourceNames.length; k++)
      {
        if (resourceNames[k].compareTo(key) == 0)
        {
          int headerLength = packInfo[1];
          int chunkPos = offset + headerLength;
          int start = offset;
          int end;
          if (k > packInfo[2])
          {
            // Every resource after the first adds 12 bytes, so with a first index of 0 and k=2 the
            // start moves 24 bytes past offset.
            start = offset + (k - packInfo[2]) * 12;
            chunkPos += (k - packInfo[2] - 1) * 12;
            // The header is about to be written over these bytes, so they are saved first and put
            // back afterwards.
            copyBytes(savedHeader, 0, rawData, start, headerLength);
            // Lengths are indexed from the first index, not from k, so when that index is 1, name
            // 1 uses resourceLengths[0].
            end = start + (resourceLengths[k - packInfo[2]] + headerLength);
          }
          else
          {
            end = offset + (resourceLengths[k - packInfo[2]] + headerLength);
          }
          // Saves the bytes that are about to be covered by the PNG end chunk.
          copyBytes(savedEnd, 0, rawData, end, pngEndChunk.length);

          // Reconstitue l'en-tête PNG devant les données de l'image
          if (k > packInfo[2])
          {
            // Builds a header from the pack's shared one, then copies in 4 bytes at offset 29 and
            // 8 bytes at offset 16 taken from this resource's own 12 bytes.
            copyBytes(headerBuffer, 0, rawData, 0, headerLength);
            copyBytes(headerBuffer, 29, rawData, chunkPos, 4);
            copyBytes(headerBuffer, 16, rawData, chunkPos + 4, 8);
            copyBytes(rawData, start, headerBuffer, 0, headerLength);
          }

          copyBytes(rawData, end, pngEndChunk, 0, pngEndChunk.length);
          try
          {
            // The slice covers the header, the data and the added end chunk, so it is end+12-start
            // bytes long.
            image = Image.createImage(rawData, start, end + pngEndChunk.length - start);
            // Caches the image only when creation succeeded, so a failed key is read again the
            // next time it is asked for.
            loadedImages.addElement(key);
            loadedImages.addElement(image);
          } catch (Exception ex) {
            game.errorText = "\u5b58\u50a8\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u8bf7\u91cd\u65b0\u4e0b\u8f7d";
          }

          // Remet en place les octets d'origine
          if (k > packInfo[2])
          {
            copyBytes(rawData, start, savedHeader, 0, headerLength);
          }

          // Puts the pack bytes back so the same buffer can serve later resources.
          copyBytes(rawData, end, savedEnd, 0, pngEndChunk.length);

          packInfo = null;
          rawData = null;
          resourceNames = null;
          resourceLengths = null;
          return image;
        }
        offset += resourceLengths[k - packInfo[2]];
      }
      return null;
    }
    catch (Exception ex)
    {
      // Any failure, such as a bad index or running out of memory, sets both messages and returns
      // null.
      errorMessage = "\u521b\u5efa\u56fe\u7247\u5931\u8d25\uff0c\u5185\u5b58\u4e0d\u8db3";
      game.errorText = "\u9700\u8981\u91cd\u65b0\u8fdb\u5165\u6e38\u620f:(";
    }
    return null;
  }

  public byte[] loadRawData(int index)
  {
  //Permet de lire un fichier de ressources suivant son index...
    byte[] data = null;
    // Indexes 0 to 13 map to files such as "aa0" and "bb0", 100 to "wall", 200 to "title" and 300
    // to "/t.res". Any other index keeps this folder path and a size of 0.
    String path = "/raw/"; // path du dossier ou sont stocké les fichiers res
    int size = 0;
    DataInputStream stream = null;
    if (index < 14)
    {
    //Création du 'path' du fichier res suivant l'index (LETTRE+LETTRE+0)
      char c = (char)(97 + index);
      path = path + c + "" + c + "" + "0";
      size = resourceSizes[index];

    }
    else if (index == 100)
    {
      path = path + "wall";
      size = resourceSizes[15];
    }
    else if (index == 200)
    {
      path = path + "title";
      size = resourceSizes[14];
    }
    else if (index == 300)
    {
      path = "/t.res";
      size = 15000;
    }
    try
    {
    //Creation du flux pour lire le ficher par rapport à son 'path' / chemin qui est donné au dessus 
      stream = new DataInputStream(getClass().getResourceAsStream(path));
      data = new byte[size];
      // A single read() call may return fewer than size bytes, so it is repeated until the file
      // or the buffer ends; the files are shorter than size, which leaves a zero-filled tail.
      int total = 0;
      int count;
      while (total < size && (count = stream.read(data, total, size - total)) > 0)
        total += count;
      stream.close();
      stream = null;
      path = null;
    } catch (Exception ex) {
    //Affiche l'erreur survenue si jamais il ne peut pas lire le fichier
      System.out.println(ex.toString() + "in GetLocal_RawData:" + path + "," + size);
      data = null;
      errorMessage = "in GetLocal_RawData:" + path;
      return null;
    }
    return data;
  }

  public boolean canContinue()
  {
    return true;
  }

  public void onEvent(int index, boolean flag)
  {
  }

  public void setDigitImage(Image image)
  {
  //Permet de définir l'image des chiffres 'image' et la taille d'un chiffre
    digitImage = null;
    digitImage = image;
    imageWidth = (short)image.getWidth();
    imageHeight = (short)image.getHeight();
    // The digit strip holds ten equal cells, so a 150-pixel-wide image gives 15-pixel digits.
    digitWidth = (short)(imageWidth / 10);
    digitHeight = imageHeight;
  }

  /**
   * Waits about one second, then adds a header, five fixed rows, scoring 5050 down to 1050, and
   * the player's score. Entries are added on top of whatever highScores already holds.
   */
  public boolean buildHighScores()
  {
  // Remplit highScores avec un classement fictif suivi du score du joueur
    try
    {
      synchronized (this)
      {
        wait(1000L);
      }
    } catch (InterruptedException ex) {
      ex.printStackTrace();
    }

    // Vector elements are shifted left when one is removed.
    highScores.addElement("\u540d\u6b21   \u59d3\u540d     \u5206\u6570");
    for (int i = 0; i < 5; i++)
    {
      String line = i + ": XXXXXX " + ((5 - i) * 1000 + 50) + "\n";
      highScores.addElement(line);
      line = null;
    }

    highScores.addElement("\n\n\u60a8\u7684\uff1a\u5206\u6570");
    highScores.addElement(game.score + "\n\u6392\u884c: 500\u540d\n");
    return true;
  }

  public boolean pauseBriefly()
  {
    try
    {
      synchronized (this)
      {
        wait(1000L);
      }
    } catch (InterruptedException ex) {
      ex.printStackTrace();
    }
    return true;
  }

  public void resetToMenu()
  {
    closeConnections();
    stage = STATE_IDLE;
  }

  public void clearDigitImage()
  {
  // Permet de libérer le 'digitImage'
    try {
      digitImage = null;
    } catch (Exception ex) {
    }
  }

  public void removeImageByKey(String key)
  {
  //Permet de virer une image de loadedImages par rapport à son Nom 'key'
    for (int i = 0; i < loadedImages.size() / 2; i++)
      if (((String)loadedImages.elementAt(i * 2)).compareTo(key) == 0)
      {
        // After the key at i*2 is removed, its image moves into i*2, so the same index is removed
        // twice.
        loadedImages.removeElementAt(i * 2);
        loadedImages.removeElementAt(i * 2);
        System.gc();
        return;
      }
  }

  public void removeImage(Image image)
  {
  // Permet de virer une image en entrée 'image' de loadedImages
    for (int i = 0; i < loadedImages.size() / 2; i++)
      if (loadedImages.elementAt(i * 2 + 1) == image)
      {
        loadedImages.removeElementAt(i * 2);
        loadedImages.removeElementAt(i * 2);
        image = null;
        System.gc();
        return;
      }
  }

  public void removeEntry(int packIndex)
  {
  // Permet de virer les 4 elements du pack d'indice 'packIndex' dans packEntries
    for (int i = 0; i < 4; i++)
      packEntries.removeElementAt(packIndex * 4);
    System.gc();
  }

  public void showMenuForm(String title, boolean twoLines)
  {
 // Crée le formulaire 'menuForm' avec le titre 'title'; 'twoLines' choisit les textes ajoutés
    menuForm = null;
    menuForm = new Form(title);
    menuForm.setCommandListener(this);
    menuForm.addCommand(okCommand);

    if (twoLines)
    {
      menuForm.append(game.gameData.dialogs[0][0]);
      menuForm.append(game.gameData.dialogs[1][0]);      
    }
    else
    {
      menuForm.append(game.gameData.dialogs[2][0]);
    }

  }

  public void showInputForm()
  {
  // Affiche un formulaire pour saisir le nom du joueur
    inputForm = null;
    inputForm = new Form(game.gameData.dialogs[4][0]);
    inputForm.setCommandListener(this);
    inputForm.addCommand(okCommand);
    savedTimer = game.gameTimer;
    inputForm.addCommand(submitCommand);
    inputField = null;
    // The text field takes at most 4 characters.
    inputField = new TextField(game.gameData.dialogs[5][0], playerName, 4, TextField.ANY);
    inputForm.append(inputField);
    Display.getDisplay(this).setCurrent(inputForm);
  }

  public void setQuery(String value)
  {
  //Définit la requête ajoutée à la fin de l'URL
    query = value;
  }

  public void closeConnections()
  {
  // Permet de fermer la connexion HTTP et ses flux
    game.stopped = true;
    if (connection != null)
      try {
        connection.close();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    connection = null;
    if (responseStream != null)
      try {
        responseStream.close();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    responseStream = null;
    if (requestStream != null)
      try {
        requestStream.close();
      } catch (Exception ex) {
      }
    requestStream = null;
    System.gc();
  }

  public MainMidlet()
  {
    digitWidth = (short)(imageWidth / 10);
    digitHeight = imageHeight;

    serverHost = "203.0.113.18";
    port = 8080;

    resourcePath = "/hero/";

    query = "";

    stage = STATE_NONE;
    localHost = "10.0.0.172";
    playerName = "";
    statusText = "";
    sessionId = "";
    highScores = new Vector();
    game = new MainDisplay(this);
  }

  public void commandAction(Command command, Displayable displayable)
  {
  // Permet de gerer les commandes pour un objet 'displayable' dans le but de faire une action suivant la valeur présente dans 'command'
    if (displayable.equals(menuForm))
    {
    // Les actions du Menu de départ !
      if (command == this.okCommand) {
      
        Display.getDisplay(this).setCurrent(this.game);
        this.game.canvasImg = null;
        // The image strip is cut into four frames of equal width, which become the new menu
        // animation.
        this.game.canvasImg = this.game.loadImage("jz");

        if(this.game.frameSequence != null)
        {
          this.game.frameSequence.releaseAll();
          this.game.frameSequence = null;
        }

        this.game.frameSequence = new FrameSequence((byte)0);
        int frameWidth = this.game.canvasImg.getWidth() / 4, frameHeight = this.game.canvasImg.getHeight();

        for (int i = 0; i < 4; i++)
          this.game.frameSequence.addFrame(MyImage.create(this.game.canvasImg, i * frameWidth, 0, frameWidth, frameHeight));

        this.game.canvasImg = null;
        menuForm = null;
        System.gc();
      }
    }
    else if (displayable.equals(inputForm))
    {
    // Enregistre le nom saisi par le joueur
      if (command == this.okCommand)
      {
        this.playerName = "";
      }
      else if (command == this.submitCommand)
      {
        this.playerName = this.inputField.getString();
      }
      // okCommand stores an empty name and submitCommand stores the typed text; either way the
      // scores are saved.
      this.game.playerNames[this.game.playerIndex] = this.playerName;

      Display.getDisplay(this).setCurrent(this.game);
      this.game.gameState = MainDisplay.STATE_RANKING;
      this.game.saveTopScores(true);
    }
    else if ((displayable.equals(aboutForm)) && (command == okCommand))
    {
      Display.getDisplay(this).setCurrent(this.game);
    }
  }

  public void pauseApp()
  {
  // permet de mettre en pause le Jeu lorsque le Jeu n'est pas focus...
    if (Display.getDisplay(this).getCurrent() != null)
    {
      if(!game.paused)
        game.hideNotify();
    }
  }

  public void startApp()
  {
  // permet de démarrer le Jeu depuis le début lorsque le Jeu est focus...
    if (Display.getDisplay(this).getCurrent() == null)
    {
      Display.getDisplay(this).setCurrent(game);
      game.resumeGame();
    }
    else
    {
    // Reprendre le jeu
      if(!game.paused)
        game.showNotify();
    }
  }

  public void destroyApp(boolean unconditional)
  {
  }
  
  public DataOutput openRequest() throws Exception {
    try {
      // Only one request can be open at a time, so a second call before closeConnections throws.
      if(connection != null)
        throw new IllegalStateException();
      System.out.print("net.PullHttp.request ");
      System.out.print(port);
      System.out.print(' ');
      System.out.println(buildUrl("http"));
      // Opened for reading and writing, with timeouts. When netMode[1] is 1, the URL goes to
      // localHost and X-Online-Host carries the real server address.
      connection = (HttpConnection)Connector.open(buildUrl("http"), Connector.READ_WRITE, true);
      connection.setRequestMethod("POST");
      if (game.netMode[1] == 1)
        connection.setRequestProperty("X-Online-Host", serverHost + ":" + port);
      else {
        connection.setRequestProperty("X-Online-Host", getHostPort());
      }
      requestStream = connection.openDataOutputStream();
      return requestStream;
    } catch (Exception ex) {
      closeConnections();
      ex.printStackTrace();
      throw ex;
    }
  }

  public DataInput openResponse() throws Exception {
    try {
      if (connection == null)
        throw new IllegalStateException();
      System.out.println("net.PullHttp.response");
      // A status other than 200, or any other error, closes everything and is reported as one
      // generic IOException.
      responseStream = connection.openDataInputStream();
      int responseCode = connection.getResponseCode();
      if (200 != responseCode)
        throw new IOException(responseCode + connection.getResponseMessage());
      return responseStream;
    } catch (Exception ex) {
      closeConnections();
    }
    throw new IOException("\u7f51\u7edc\u8fde\u63a5\u9519\u8bef");
  }

  void showMessage(String text, boolean flag)
  {
  // Transmet le message au jeu tant que 'stage' n'est pas STATE_DONE
    if (stage != STATE_DONE)
      game.showMessage(text, flag);
  }

  public void drawNumber(Graphics g, int x, int y, int number, byte flags) {
  //Permet de dessiner un nombre avec l'image des chiffres suivant les options 'flags' (bit 1 : aligné à droite, bit 2 : clipRect)
    byte[] digits = new byte[15];
    int i = 0;
    while (number >= 10) {
      // Stores (d+9)%10, so the digit 0 maps to cell 9 and the digit 1 maps to cell 0. Digits are
      // stored least significant first.
      digits[i++] = (byte)((number + 10 - 1) % 10);
      number /= 10;
    }

    digits[i] = (byte)((number + 10 - 1) % 10);
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipHeight = g.getClipHeight();
    int clipWidth = g.getClipWidth();
    int xOffset;
    // Bit 1 set means x marks the right edge, and digits are drawn leftward with a 1-pixel gap.
    // Otherwise they are drawn rightward from x.
    if ((flags & 0x1) != 0)
    {

      for (int k = i; k >= 0; k--) {
        if ((flags & 0x2) == 0)
          g.setClip(x - k * digitWidth - k, y, digitWidth, digitHeight);
        else {
          g.clipRect(x - k * digitWidth - k, y, digitWidth, digitHeight);
        }
        // Moves the strip so that only the chosen digit's cell falls inside the clip.
        xOffset = x - k + (-digits[k] - k) * digitWidth;
        g.drawImage(digitImage, xOffset, y, Graphics.TOP | Graphics.LEFT);
      }
    } else {
      for (int k = 0; k <= i; k++) {
        if ((flags & 0x2) == 0)
          g.setClip(x + k * digitWidth, y, digitWidth, digitHeight);
        else {
          g.clipRect(x + k * digitWidth, y, digitWidth, digitHeight);
        }
        xOffset = x + (k - digits[i - k]) * digitWidth;
        g.drawImage(digitImage, xOffset, y, Graphics.TOP | Graphics.LEFT);
      }
    }
    // Puts back the caller's clip, which the per-digit clipping changed.
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  void exit() {
  // Quitter le Jeu
    destroyApp(false);
    notifyDestroyed();
  }

  public String getHostPort()
  {
  //Renvoi sous forme de texte une chaine de caractere formaté avec le 'serverHost' ( sous forme d'adresse IP ) et le 'port' de la connection avec + ':' au centre
    StringBuffer buffer = new StringBuffer(serverHost);
    buffer.append(':');
    buffer.append(port);
    return buffer.toString();
  }

  public String buildUrl(String protocol)
  {
  // Permet de créer une URL (sous forme de String) avec en paramètre un String pour le protocole
    StringBuffer buffer = new StringBuffer(protocol);
    buffer.append("://");
    if (game.netMode[1] == 1)
      buffer.append(localHost);
    else {
      buffer.append(serverHost);
      buffer.append(':');
      buffer.append(port);
    }
    buffer.append(resourcePath);
    buffer.append(query);
    return buffer.toString();
  }

  public static final int countDigits(int number)
  {
  // Regarde le nombre de chiffre dans un nombre 'number'
    int i;
    // Returns 1 for any value below 10, including negatives.
    for (i = 1; number >= 10; i++)
    {
      number /= 10;
    }
    return i;
  }
  
 boolean readPack(DataInputStream readStream, String[] resourceNames, int resourceIndex, int[] resourceLengths, boolean hasOffset)
 {
  //Permet de charger un Pack depuis 'readStream', de l'ajouter dans packEntries puis de créer toutes ses images 'resourceNames'
  //'hasOffset' à true fait commencer les images à l'indice 0, sinon à l'indice 1
    try
    {
      int dataLength = readStream.readInt();
      int headerLength = readStream.readInt();
      byte[] packData = null;
      // Keeps 12 extra bytes so the end chunk of the last image fits.
      packData = new byte[dataLength + pngEndChunk.length];
      // The buffers only ever grow, and they are shared by every pack.
      if ((savedHeader == null) || (savedHeader.length < headerLength))
      {
        savedHeader = null;
        headerBuffer = null;
        savedHeader = new byte[headerLength];
        headerBuffer = new byte[headerLength];
      }
      readStream.readFully(packData, 0, dataLength);
      readStream.close();
      readStream = null;
      
      int[] packInfo = new int[3];
      packInfo[0] = resourceIndex;
      packInfo[1] = headerLength;
      // When hasOffset is false, name 0 is skipped.
      packInfo[2] = (hasOffset ? 0 : 1);
            
      this.packEntries.addElement(packInfo);
      this.packEntries.addElement(packData);      
      this.packEntries.addElement(resourceNames);
      this.packEntries.addElement(resourceLengths);
      
      // The trailing 12 bytes of the last image are filled in with the end chunk.
      copyBytes(packData, dataLength, pngEndChunk, 0, pngEndChunk.length);
      Image image;
      for (int idx = packInfo[2]; idx < resourceNames.length; idx++)
      {
        // Each image is looked up with resourceIndex as its pack index, so this only works when
        // resourceIndex matches this pack's group position in packEntries.
        image = loadImage(resourceNames[idx], resourceIndex);
        if (image == null)
        {
          if (this.errorMessage.length() < 1)
            this.errorMessage = "\u5185\u5b58\u4e0d\u8db3!";
          return false;
        }

        // While gameState is 3, the loading display is pumped every fourth image.
        if ((this.game.gameState != MainDisplay.STATE_LOADING) || (idx % 4 != 0)) {
          continue;
        }
        game.pumpLoading(4);
      }

      return true;
    } catch (Exception ex) {
      this.errorMessage = ("\u5185\u5b58\u4e0d\u8db3,\u8bf7\u5b58\u76d8\u540e\u91cd\u8d77:(" + ex.toString());
    }
    return false;
  }
}
