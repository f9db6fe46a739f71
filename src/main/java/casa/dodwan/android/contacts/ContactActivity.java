package casa.dodwan.android.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import casa.dodwan.android.R;
import casa.dodwanapp.contacts.Contact;
import casa.dodwanapp.contacts.ContactsEnvironment;
import casa.dodwanapp.contacts.ContactsService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.util.Set;

/**
 * Represents a generic activity for editing a contact.
 */
public abstract class ContactActivity extends Activity implements View.OnClickListener
{

   public static final String FN = "FN";

	/* request codes */
    private static final int SELECT_PICTURE = 1;

   protected static final int MENU_KEY = 10;
   protected static final int MENU_KEY_CODE = 11;
   protected static final int MENU_REFRESH = 12;
   protected static final int MENU_JOIN = 13;
   protected static final int MENU_SHOW = 14;

   protected transient ContactsService contacts;

    private static final String ZXING_PACKAGE = "com.google.zxing.client.android";
    private static final String ZXING_ENCODE = "com.google.zxing.client.android.ENCODE";
    private static final String ZXING_SCAN = "com.google.zxing.client.android.SCAN";

	protected ListView fields;
	protected ContactFieldAdapter adapter;
	private ImageButton pictureButton;
	private Bitmap bitmap;
	private ImageView friendImage;

	protected ContactField nameField;
	protected ContactField nicknameField;

   protected String nickname = "";
   protected String name = "";
	protected int action = -1;
	protected Button okButton;
	protected boolean okEnabled = true;

	private boolean photoModified = false;
	private boolean keyModified = false;
	private Contact contact;
	protected boolean isGroup;

	/**
	 * Constructor.
	 * @param isGroup a boolean
	 */
	protected ContactActivity(boolean isGroup)
	{
	   this.isGroup = isGroup;
	}
		
	/**
	 * Creates this activity.
	 * @param icicle an instance
	 */
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		// The layout must be set before any findViewById call below, or those lookups return null.
		setContentView(R.layout.contact_layout);
		contacts = ContactsService.getInstance();

      // get extras
		Bundle extras = this.getIntent().getExtras();
		
		if (extras != null) 
		{
			action = extras.getInt("ACTION");
         Serializable object = extras.getSerializable("CONTACT");
			if (object != null) {
	            setContact((Contact)object);
			}
			else {
	            // try to get the FN if it exists
	            String fn = extras.getString("FN");
	            if (fn != null) {
	               setContact(contacts.getContact(fn));
	            }
			}
         // When neither "CONTACT" nor a known "FN" produced a contact, "CONTACT" is read once
         // more; with the same extras this yields the same null, so contact stays null and the
         // activity runs as a blank editor.
         if (contact == null) {
            object = extras.getSerializable("CONTACT");
            if (object != null) {
               setContact((Contact)object);
            }
      	}
		}

		// These two values are the baseline that isModified compares against; they stay empty when
		// there is no contact.
		if (contact != null) {
			nickname = contact.getNickname();
			name = contact.getName();
			
			this.setTitle(ContactsUtils.getFullDisplayName(contact));
		}

		// set fields
		adapter = new ContactFieldAdapter(this);
		// addFields must run before the action switch below, which dereferences nicknameField and
		// calls adapter.setEnabled on the fields it added.
		addFields(adapter);

		// create list
		fields = (ListView) this.findViewById(R.id.contact_fields);
		fields.setAdapter(adapter);
		
		// set ok button state and label depending on the action type
		okButton = (Button) this.findViewById(R.id.ok_button);
		
		// Action codes seen here: 1 update, 3 modify, 4 add, 5 delete, 6 import, 7 export; any
		// other value leaves the default label and enabled state.
		if (action == 4) // add
		{
			okButton.setText(R.string.contact_button_add);
			nicknameField.setModifiable(true);
			adapter.setEnabled(true);
		}
		else if (action == 5) // delete
		{
			okButton.setText(R.string.contact_button_delete);
			adapter.setEnabled(false);
		}
		else if (action == 6) // import
		{
			okButton.setText(R.string.contact_button_import);
		}
		else if (action == 7) // export
		{
			okButton.setText(R.string.contact_button_export);
			adapter.setEnabled(false);
		}
		else if (action == 1) // update
		{
			okButton.setText(R.string.contact_button_update);
			// Update starts with OK disabled and is rewritten to 3, so textChanged and isModified
			// treat it as a modify session from now on.
			okEnabled = false; //wait for modifications
			// Always : use modify action
			action = 3; 
		}
		
      // OK stays disabled with no contact even for add, until a text change or picture pick
      // re-enables it.
      okButton.setEnabled(okEnabled && contact != null);
		
		// set photo
		pictureButton = (ImageButton) this.findViewById(R.id.contact_image);
		pictureButton.setOnClickListener(this);
		if (contact!=null) 
		   setPictureView();
		
		friendImage = (ImageView) this.findViewById(R.id.contact_friend);
		setFriendImage();
	}

   /**
    * Adds the nickname and name fields.
    * @param adapter the field adapter
    */
   protected void addFields(ContactFieldAdapter adapter) {
      nicknameField =
         adapter.addField(
            R.string.contact_nickname_label,
            (contact == null) ? "" : contact.getNickname(),
            false,
            false);
      nameField = adapter.addField(R.string.contact_name_label, (contact == null) ? "" : contact.getName());
   }
	
	/**
	 * Shows the friend image when the contact has a key.
	 */
	protected void setFriendImage()
	{
		// keyModified lets the icon show before the new key is stored in the contact.
		if (hasKey() || keyModified) {
			friendImage.setImageResource(R.drawable.ic_friend);
		}
	}

   /**
    * Tells whether the contact has a key.
    * @return a boolean
    */
   protected boolean hasKey()
	{
		return contact!=null && contact.hasKey();
	}
	
	/**
	 * Sets the associated contact.
	 * @param contact a contact
	 */
	protected void setContact(Contact contact) {
		this.contact = contact;
	}
	/**
	 * Returns the input name 
	 * @return a string
	 */
	public String getName()
	{
		return nameField.getText();
	}
	
	/**
	 * Returns the input nickname 
	 * @return a string
	 */
	public String getNickname()
	{
		return nicknameField.getText();
	}

	protected boolean isModified(String name, String nickname)
	{
		// The strings are compared with this.name and this.nickname, the values captured in
		// onCreate; the parameters shadow the fields.
		return photoModified || keyModified
			|| !name.equals(this.name)
			|| !nickname.equals(this.nickname);
	}
	
	protected boolean isModifiable()
	{
		// Delete, export and import are read-only, so the picture button ignores clicks for them.
		return action != 5 
			&& action != 7
			&& action != 6;	
	}
	
	/**
	 * Launch creation or update action if required, then finish
	 * the activity.
	 * @param v a view
	 */
	public void validate(View v)
	{
		String name = getName();
		String nickname = getNickname();
		int resultCode = RESULT_CANCELED;
		
		Intent intent = new Intent();		
		
		// if nick name is not empty, create or modify contact
		if (nickname.length() > 0)
		{
			resultCode = RESULT_OK;
		
			// A new contact is made only when nickname is non-empty; with an empty nickname and no
			// contact, contact stays null and getFN below throws NullPointerException.
			if (contact == null)
			{
				contact = makeContact(nickname);	
				updateContact(contact,name,nickname);
			}
			// modify contact when modified
			else if (action == 3 && isModified(name,nickname))
			{
				// if alias changes, insert old alias value
				String prevAlias = contact.getNickname();
				// The old alias is passed back so the caller can find the entry under its previous
				// name.
				if (prevAlias != null && !prevAlias.equals(nickname)) {
					intent.putExtra("PREV_ALIAS", prevAlias);
				}
				updateContact(contact, name, nickname);
			}			
		}
	
		intent.putExtra("ACTION", action);
		intent.putExtra("CONTACT", contact);
		// FN is read after updateContact, so it reflects any changes just made.
		intent.putExtra("FN", contact.getFN());
		
		setResult(resultCode, intent);
		this.finish();
	}
	
   /**
    * Copies the input data into the contact.
    * @param aContact a contact
    * @param name a string
    * @param nickname a string
    */
   protected void updateContact(
      Contact aContact,
      String name,
      String nickname) {
   	   
   	// set contact 
   	aContact.setName(name);
   	aContact.setNickname(nickname);
   	
      // set update data
		if (photoModified) setPhoto(aContact, bitmap);
		if (keyModified) setKey();
	}

   /**
     * Cancels the edition.
     * @param v a view
	 */
	public void cancel(View v)
	{
		this.setResult(RESULT_CANCELED);
		this.finish();
	}
	
	/**
	 * Handles clicks on the picture button.
	 * @param v a view
	 */
	public void onClick(View v)
	{
		if (isModifiable() && v == pictureButton)
		{
			onPictureClick();
		}
    }

    /**
     * Marks the key as modified.
     */
    protected void setKeyModified() {
      keyModified = true;
      okEnabled = true;
      // OK also needs a non-empty nickname, matching the rule in validate.
      okButton.setEnabled(okEnabled && getNickname().length() > 0);
      setFriendImage();
    }
    
    /**
     * Stores the key; does nothing by default.
     */
    protected void setKey() {
    }
	
	/**
	 * Called when the text of a field changes.
	 * @param field a field
	 */
	protected void textChanged(ContactField field)
	{
		String name = getName();
		String nickname = getNickname();
		
		setTitle(name, nickname);
		if (action == 3)
		{
			// In modify mode OK follows whether anything differs from the baseline; in other modes
			// okEnabled keeps its last value.
			okEnabled = isModified(name, nickname);
		}	
		okButton.setEnabled(okEnabled && nickname.length() > 0);
	}
	
	/**
	 * Sets the title from the name and nickname.
	 * @param name a string
	 * @param nickname a string
	 */
	protected void setTitle(String name, String nickname)
	{
		if (name == null || name.equals(""))
		{
			setTitle(nickname);
		}
		else {
			// For example, name "Ann" and nickname "an" give the title "Ann (an)".
			setTitle(name + " (" + nickname +")");
		}	
	}
	
	  
	  public void onActivityResult(int requestCode, int resultCode, Intent intent)
	  {
	    // A cancelled picker leaves the current bitmap and photoModified unchanged.
	    if (resultCode == RESULT_OK)
	    {
	      if (requestCode == SELECT_PICTURE)
	    	onPictureSelected(intent);
	    }
	  }
        
    protected void menuKeySelected() {
    }
	
	
	private void export(final Contact contact) {
        try {
            String vcard = contacts.showVCard(contact);
            final Intent intent = new Intent(ZXING_ENCODE);
            intent.setPackage(ZXING_PACKAGE);
            intent.putExtra("ENCODE_FORMAT", "QR_CODE");
            intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
            intent.putExtra("ENCODE_DATA", vcard);
            intent.putExtra("ENCODE_SHOW_CONTENTS", false);
            startActivity(intent);
        }  catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.scanner_unavailable_msg, Toast.LENGTH_LONG).show();
        }
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// The QR code entry exists only for a loaded contact, since export passes contact to
    	// showVCard.
    	if (contact != null) {
    		menu.add(Menu.NONE, MENU_SHOW, Menu.NONE,
    				R.string.contact_show_qrcode)
    				.setIcon(R.drawable.ic_menu_show);
    	}
		return true;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	case MENU_KEY : menuKeySelected(); break;
    	case MENU_SHOW : export(contact); break;
    	default: return super.onOptionsItemSelected(item);
    	}
    	return true;
    }  
    
    /**
     * Lets the user pick or take a picture.
     */
    public void onPictureClick()
    {
    	 // for camera chooser
	    Intent getCameraImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    getCameraImage.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile()));
	    
	    // for normal pick
	    Intent innerIntent = new Intent();
	    innerIntent.setType("image/*");
	    innerIntent.putExtra("crop", "true");
	    // The crop output goes to the shared temp file, as the camera's picture does, which
	    // onPictureSelected reads when the result carries no data URI.
	    innerIntent.putExtra("output",  Uri.fromFile(getTempFile()));
	    innerIntent.putExtra("outputFormat",  Bitmap.CompressFormat.JPEG.toString());
	    innerIntent.setAction(Intent.ACTION_PICK); 
	    
	    // Described intent chooser with name 
	    Intent chooserIntent = Intent.createChooser(innerIntent, getString(R.string.contact_select_picture)); 
	    
	    // Offer the camera as an additional choice
	    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { getCameraImage }); 
	    
	    startActivityForResult(chooserIntent, SELECT_PICTURE);
    }

    private File
    getTempFile() {
      File f =
        new File(
            ContactsEnvironment.getInstance().getPath(),
          "tmp.jpg");
      f.deleteOnExit();
      return f;
    }

    /**
     * Loads the selected picture.
     * @param intent a intent
     */
    public void onPictureSelected(Intent intent)
    {
      Uri selectedImage = null;
      String filePath = null;

      try {
        // A camera that wrote its picture to EXTRA_OUTPUT may return no intent at all.
        selectedImage = intent == null ? null : intent.getData();

        if (selectedImage != null) // OPEN FILE
        {
          // OPEN FILE SELECTED
          String[] filePathColumn = {MediaStore.Images.Media.DATA};
          // The URI is resolved to a file path via the DATA column; a provider without that
          // column or row throws, and the picture is left as it was.
          Cursor cursor = managedQuery(selectedImage, filePathColumn, null, null, null);
          int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
          cursor.moveToFirst();
          filePath = cursor.getString(columnIndex);
        } else {
          // OPEN TEMP FILE
          File f = getTempFile();
          filePath = f.getAbsolutePath();
        }

        BitmapFactory.Options options = new BitmapFactory.Options();

        // only resize, no real decode yet
        options.inJustDecodeBounds = true;
        options.inDither = false;
        options.inPurgeable = true;

        // decode for size only
        BitmapFactory.decodeFile(filePath, options);

        // scale to wanted size
        options.inSampleSize = options.outHeight / 72;
        options.inJustDecodeBounds = false;

        bitmap = BitmapFactory.decodeFile(filePath, options);

        pictureButton.setImageBitmap(bitmap);

        photoModified = true;
        okEnabled = true;
        okButton.setEnabled(okEnabled && getNickname().length() > 0);
      } catch (OutOfMemoryError e) {
        e.printStackTrace();   
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
    }
    
    /**
     * Shows the contact photo.
     */
    private void setPictureView() {
      byte[] data = contact.getPhoto();

      if (data != null) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        pictureButton.setImageBitmap(bitmap);
      }
    }

    /**
     * Stores the selected picture into the contact.
     * @param contact a contact
     * @param bitmap a bitmap
     */
    private void setPhoto(Contact contact, Bitmap bitmap) {
      
      // The bitmap parameter is ignored; the field this.bitmap is what gets stored.
      if (contact == null || this.bitmap == null)
        return;
      
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      // PNG is lossless, so the quality argument 0 has no effect.
      this.bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream); 
      contact.setPhoto(stream.toByteArray());
    }

    /**
     * Creates a new contact.
     * @param alias a string
     * @return a contact
     */
    protected abstract Contact makeContact(String alias);

    /**
     * Called when an item is picked in a list dialog.
     * @param index an int
     * @param itemDescr a string
     * @param code an int
     */
    protected void itemSelected(int index, String itemDescr, int code)
    { 
    }

   /**
    * Called when a contact is picked in the contact dialog.
    * @param index an int
    * @param fn a string
    * @param code an int
    */
   protected void contactSelected(int index, String fn, int code)
   {       
   }
   	
	 /**
	  * a centered dialog to open a contact list for the user.
	  * @param title a int
    * @param titleOnEmpty an int
    * @param contactList a list of string
    * @param code a int
	  */
	protected void showContacts(
      int title,
      int titleOnEmpty,
      final String[] contactList,
      final int code)
	{       
		AlertDialog.Builder builder =
         new AlertDialog.Builder(this);
		
		// With no entries the dialog shows only the empty-list title and an OK button, so
		// contactSelected is never called.
		if (contactList == null || contactList.length == 0)
		{
			builder
			.setTitle(titleOnEmpty)
			.setPositiveButton(R.string.ok, null);
		}
		else
		{
			// get dialog
	       builder.setItems(
	          getNicknames(contactList),
	          new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int item) {
	                	 // The clicked position indexes the original FN array, not the nickname
	                	 // labels shown.
	                	 contactSelected(item, contactList[item], code);
	                 }})
	                 .setTitle(title);
		}
       // create and show dialog
       AlertDialog alert = builder.setCancelable(true).create();
       alert.show();				
	}
	
   /**
     * Converts contact FNs into nicknames.
     * @param contacts a array of string to convert
    * @return a string[]
	  */
	private String[] getNicknames(final String[] contacts)
	{
		String[] nicknames = new String[contacts.length];
		for (int i=0; i<contacts.length; i++) {
			nicknames[i] = ContactsUtils.getPseudo(contacts[i]);
		}
		return nicknames;
	}


   /**
    * a centered dialog to open a fields list for the user.
    * @param title an int
    * @param items an int
    * @param code an int
    */
   protected void showDialog(int title, int items, final int code)
   {
      // load fields
      final String[] list = getResources().getStringArray(items);
      
      // get builder
      AlertDialog.Builder builder =
         new AlertDialog.Builder(this);
      
      // get dialog
      builder.setItems(
         list,
         new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                   itemSelected(item, list[item], code);
                }});
      
      // A title of 0 means no title resource.
      if (title != 0) builder.setTitle(title);
      
      // create and show dialog
      AlertDialog alert = builder.setCancelable(true).create();
      alert.show();           
   }
   
   /**
    * Shows a confirmation dialog.
    * @param msgId an id of message to display
    * @param code an int
    */
   protected void showDialog(int msgId, final int code)
   {
      String msg = getString(msgId);
      showDialog(msg, code);
   }


   /**
    * Shows a confirmation dialog.
    * @param msg a string
    * @param code an int
    */
   protected void showDialog(String msg, final int code)
   {
      // get builder
      AlertDialog.Builder builder =
         new AlertDialog.Builder(this);
      
      // get dialog
      builder
           .setMessage(msg)
           .setCancelable(false)
           .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   dialogOK(code);
               }
           })
           .setNegativeButton(R.string.cancel, null);
      
      // create and show dialog
      AlertDialog alert = builder.create();
      alert.show();           
   }
   
   /**
    * let the user change the state of the dialog
    * @param code as an int
    */
   protected void dialogOK (int code) {
      
   }


   /**
    * Shows a dialog asking for a numeric code.
    * @param msgId an id of message to display
    * @param code an int
    */
   protected void showCodeDialog(int msgId, final int code) {
      // get builder
      final EditText input = new EditText(this);
      // TYPE_CLASS_NUMBER limits the keyboard to digits; the text is still passed on as a string,
      // possibly empty.
      input.setInputType(InputType.TYPE_CLASS_NUMBER);
      AlertDialog.Builder builder =
         new AlertDialog.Builder(this);

      // get dialog
      builder
           .setMessage(msgId)
           .setCancelable(false)
           .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  
                  dialogOK(code, input.getText().toString());
               }
           })
           .setNegativeButton(R.string.cancel, null)
           .setView(input);
      
      // create and show dialog
      AlertDialog alert = builder.create();
      alert.show();           
   }
   
   /**
    * let the user change the state of the dialog
    * @param code as an int
    * @param text as a string
    */
   protected void dialogOK (int code, String text) {
      
   }

   /**
    * Converts a set into an array.
    * @param setOf a set
    * @return a string[]
    */
   protected String[] toArray(Set<String> setOf) {
       String[] array;
       
       // Null and empty sets both give a zero-length array, never null.
       if (setOf == null || setOf.size() == 0) {
           array = new String[0];
       }
       else {
           array = new String[setOf.size()];
           setOf.toArray(array);
       }
       return array;
   }

}
// vim:ts=3:sw=3
