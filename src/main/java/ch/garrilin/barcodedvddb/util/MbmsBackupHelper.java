/*
 * Backs up and restores the app's people, shelves, products and a fixed set of boolean settings
 * through the Android backup service. onBackup first compares the database's last-update timestamp
 * with the one kept in the previous state file and skips the whole backup when they match.
 * Otherwise it serializes each table into its own keyed entity with DataOutputStream, as a record
 * count followed by the records. onRestore takes entities in whatever order they arrive,
 * dispatches on the key and must read each field in exactly the order onBackup wrote it, upserting
 * rows through the data sources. Products refer to people and shelves only by id.
 */
package ch.garrilin.barcodedvddb.util;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import ch.garrilin.barcodedvddb.db.BackupDataSource;
import ch.garrilin.barcodedvddb.db.PersonDataSource;
import ch.garrilin.barcodedvddb.db.ProductDataSource;
import ch.garrilin.barcodedvddb.db.ShelfDataSource;
import ch.garrilin.barcodedvddb.model.MediaType;
import ch.garrilin.barcodedvddb.model.Person;
import ch.garrilin.barcodedvddb.model.Product;
import ch.garrilin.barcodedvddb.model.ProductType;
import ch.garrilin.barcodedvddb.model.Shelf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class MbmsBackupHelper extends BackupAgent {
	
	/**
	 * These keys pair each block written in onBackup with its reader in onRestore; an entity whose
	 * key matches none of them falls through to skipEntityData.
	 */
	private static final String DATA_PERSON = "DATA_PERSON";
	private static final String DATA_SHELF = "DATA_SHELF";
	private static final String DATA_PRODUCT = "DATA_PRODUCT";
	private static final String PREF_BOOLEAN = "PREF_BOOLEAN";

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException {
		BackupDataSource backupDs = new BackupDataSource(getApplicationContext());
		backupDs.open();
		// A null timestamp makes onBackup return early, but only once readLong has succeeded; with
		// no readable old state the backup runs anyway and the new state gets 0.
		Long dbLastModified = backupDs.getLastUpdatedTimestamp();
		backupDs.close();
		
		FileInputStream instream = new FileInputStream(oldState.getFileDescriptor());
		DataInputStream in = new DataInputStream(instream);
		
		try{
			long stateModified = in.readLong();
			// The Long is unboxed for this comparison, which is why null is tested first; e.g. a
			// state of 1000 and a database value of 1000 mean nothing changed, so no entity is
			// written and newState is left as it is.
			if(dbLastModified == null || stateModified == dbLastModified){
				return;
			}
		} catch(IOException e){
			//eine IOException wird geworfen, wenn kein alter State gelesen werden kann
			//in diesem fall soll das Backup erzeugt werden
		} finally{
			in.close();
			instream.close();
		}
		
		//person
		ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
		// Every block has the same layout: an int count, then the fields of each record in fixed
		// order; it is buffered first because writeEntityHeader needs the byte length before the
		// data.
		DataOutputStream outWriter = new DataOutputStream(bufStream);
		PersonDataSource personDs = new PersonDataSource(getApplicationContext());
		try{
			personDs.open();
			List<Person> personList = personDs.getAll();
			outWriter.writeInt(personList.size());
			for(Person p : personList){
				outWriter.writeLong(p.getId());
				// writeUTF prefixes a two-byte length, so a string whose modified UTF-8 form
				// exceeds 65535 bytes throws UTFDataFormatException and aborts the backup.
				outWriter.writeUTF(p.getFirstName());
				// writeUTF cannot take null, so missing optional fields are written as empty
				// strings, and restore hands them back to the setters as empty strings.
				if(p.getSecondName() != null){
					outWriter.writeUTF(p.getSecondName());
				} else {
					outWriter.writeUTF("");
				}
				
				if(p.geteMailAddress() != null){
					outWriter.writeUTF(p.geteMailAddress());
				} else {
					outWriter.writeUTF("");
				}
				
				if(p.getPhoneNumber() != null){
					outWriter.writeUTF(p.getPhoneNumber());
				} else {
					outWriter.writeUTF("");
				}
				
				outWriter.writeInt(p.getMaxLoanDays());
			}
			byte[] buffer = bufStream.toByteArray();
			int len = buffer.length;
			data.writeEntityHeader(DATA_PERSON, len);
			data.writeEntityData(buffer, len);
		}  finally {
			personDs.close();
			bufStream.close();
			outWriter.close();
		}

		//shelf
		bufStream = new ByteArrayOutputStream();
		outWriter = new DataOutputStream(bufStream);
		ShelfDataSource shelfDs = new ShelfDataSource(getApplicationContext());
		try{
			shelfDs.open();
			List<Shelf> shelfList = shelfDs.getAll();
			outWriter.writeInt(shelfList.size());
			for(Shelf s : shelfList){
				outWriter.writeLong(s.getId());
				outWriter.writeUTF(s.getName());
			}
			byte[] buffer = bufStream.toByteArray();
			int len = buffer.length;
			data.writeEntityHeader(DATA_SHELF, len);
			data.writeEntityData(buffer, len);
		} finally {
			bufStream.close();
			outWriter.close();
			shelfDs.close();
		}
		
		//product
		bufStream = new ByteArrayOutputStream();
		outWriter = new DataOutputStream(bufStream);
		ProductDataSource productDs = new ProductDataSource(getApplicationContext());
		try{
			productDs.open();
			List<Product> productList = productDs.getAll();
			outWriter.writeInt(productList.size());
			Person person;
			Shelf shelf;
			for(Product p : productList){
				outWriter.writeLong(p.getEanNumber());
				outWriter.writeUTF(p.getTitle());
				// Only the enum constant's name is stored; restore rebuilds a MediaType holding
				// just this product type via ProductType.valueOf, which throws on a name it does
				// not know.
				outWriter.writeUTF(p.getMediaType().getProductType().name());
				
				person = p.getLoaner();
				// A product without a loaner still gets two longs, -1 for both id and date, so
				// every product record has the same field count and the reader stays aligned.
				if (person != null){
					outWriter.writeLong(person.getId());
					outWriter.writeLong(p.getLoanDate().getTime());
				} else {
					outWriter.writeLong(-1L);
					outWriter.writeLong(-1L);
				}

				shelf = p.getShelf();
				if (shelf != null){
					outWriter.writeLong(shelf.getId());
				} else {
					// -1 marks no shelf; restore treats any id not above 0 as none.
					outWriter.writeLong(-1L);
				}	
			}
			byte[] buffer = bufStream.toByteArray();
			int len = buffer.length;
			data.writeEntityHeader(DATA_PRODUCT, len);
			data.writeEntityData(buffer, len);
		} finally {
			bufStream.close();
			outWriter.close();
			productDs.close();
		}
		
		bufStream = new ByteArrayOutputStream();
		outWriter = new DataOutputStream(bufStream);
		try {
			SharedPreferences sharedPreferences = 
		            PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
			// This count must equal the number of key/value pairs written below, because onRestore
			// reads exactly that many pairs.
			outWriter.writeInt(11);
			outWriter.writeUTF("key_show_all");
			// A preference that was never set is backed up as true, the default passed to
			// getBoolean.
			outWriter.writeBoolean(sharedPreferences.getBoolean("key_show_all", true));
			outWriter.writeUTF("key_show_dvd");
			outWriter.writeBoolean(sharedPreferences.getBoolean("key_show_dvd", true));
			outWriter.writeUTF("key_show_bluray");
			outWriter.writeBoolean(sharedPreferences.getBoolean("key_show_bluray", true));
			outWriter.writeUTF("key_show_bluray3d");
			outWriter.writeBoolean(sharedPreferences.getBoolean("key_show_bluray3d", true));
			outWriter.writeUTF("key_show_hddvd");
			outWriter.writeBoolean(sharedPreferences.getBoolean("key_show_hddvd", true));
			outWriter.writeUTF("key_show_book");
			outWriter.writeBoolean(sharedPreferences.getBoolean("key_show_book", true));
			outWriter.writeUTF("key_show_game");
			outWriter.writeBoolean(sharedPreferences.getBoolean("key_show_game", true));
			outWriter.writeUTF("key_show_other");
			outWriter.writeBoolean(sharedPreferences.getBoolean("key_show_other", true));
			outWriter.writeUTF("key_loancheck");
			outWriter.writeBoolean(sharedPreferences.getBoolean("key_loancheck", true));
			outWriter.writeUTF("key_enable_picture_and_title_download");
			outWriter.writeBoolean(sharedPreferences.getBoolean("key_enable_picture_and_title_download", true));
			outWriter.writeUTF("key_only_wifi");
			outWriter.writeBoolean(sharedPreferences.getBoolean("key_only_wifi", true));
			
			
			
			byte[] buffer = bufStream.toByteArray();
			int len = buffer.length;
			data.writeEntityHeader(PREF_BOOLEAN, len);
			data.writeEntityData(buffer, len);
		} finally {
			bufStream.close();
			outWriter.close();
		}
		
				
		// The new state holds only the database timestamp that the next onBackup compares against,
		// 0 while there is none.
		FileOutputStream outstream = new FileOutputStream(newState.getFileDescriptor());
		DataOutputStream out = new DataOutputStream(outstream);
		try{
			out.writeLong(dbLastModified != null ? dbLastModified : 0L);
		}finally {
			out.flush();
			out.close();
		}
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException {
	
		// readNextHeader returns false after the last entity, which ends the loop.
		while (true) {
			if  (data.readNextHeader()){
				 String key = data.getKey();
	             int dataSize = data.getDataSize();
	             
	             if(DATA_PRODUCT.equals(key)){
	            	 // The whole entity is copied into a buffer of its declared size so it can be
	            	 // parsed with the same DataInputStream calls used for writing.
	            	 byte[] dataBuf = new byte[dataSize];
                     data.readEntityData(dataBuf, 0, dataSize);
                     ByteArrayInputStream baStream = new ByteArrayInputStream(dataBuf);
                     DataInputStream in = new DataInputStream(baStream);
                     int listSize = in.readInt();                       
                     
                     ProductDataSource productDs = new ProductDataSource(getApplicationContext());
                     try{
                    	 productDs.open();
                    	 for(int i=0; i < listSize; i++){
                    		 MediaType mt = new MediaType();
                    		 Product p;
                    		 Person person;
                    		 Shelf shelf;
                    		 // This long is the EAN written by onBackup, used here as the new
                    		 // Product's id.
                    		 Long id = in.readLong();
                    		 String name = in.readUTF();
                    		 mt.setProductType(ProductType.valueOf(in.readUTF()));
                    		 p = new Product(id, name, mt);
                    		 long personId = in.readLong();
                    		 // Only ids above 0 count as a loaner; -1, and also 0, take the else
                    		 // branch, which still consumes the date long. For a record ending in
                    		 // -1, -1, 3: personId -1 fails the test, the second -1 is discarded,
                    		 // shelfId reads 3, so the product gets shelf 3 and no loaner.
                    		 if (personId > 0){
                    			 // The Person and Shelf built here carry only an id; their other
                    			 // fields come from the people and shelf entities.
                    			 person = new Person(personId);
	                    		 p.setLoaner(person);
	                    		 p.setLoanDate(new Date(in.readLong()));
                    		 } else {
                    			 in.readLong();
                    		 }
                    		 
                    		 long shelfId = in.readLong();
                    		 if(shelfId > 0){
                    			 shelf = new Shelf(shelfId);
	                    		 p.setShelf(shelf);
                    		 }
                    		 
                    		 productDs.addOrUpdate(p);
                    	 }
                     } finally {
                    	 productDs.close();
                    	 baStream.close();
                    	 in.close();
                     }
	             } else if(DATA_SHELF.equals(key)){
	            	 byte[] dataBuf = new byte[dataSize];
                     data.readEntityData(dataBuf, 0, dataSize);
                     ByteArrayInputStream baStream = new ByteArrayInputStream(dataBuf);
                     DataInputStream in = new DataInputStream(baStream);
                     int listSize = in.readInt();                       
                     
                     ShelfDataSource shelfDs = new ShelfDataSource(getApplicationContext());
                     try{
                    	 shelfDs.open();
                    	 for(int i=0; i < listSize; i++){
	                    	 // Java evaluates arguments left to right, so the id is read before
	                    	 // the name, matching the write order.
	                    	 shelfDs.addOrUpdate(new Shelf(in.readLong(), in.readUTF()));
                    	 }
                     }finally{
                    	 shelfDs.close();
                    	 baStream.close();
                    	 in.close();
                     }
	             } else if(DATA_PERSON.equals(key)){
	            	 byte[] dataBuf = new byte[dataSize];
                     data.readEntityData(dataBuf, 0, dataSize);
                     ByteArrayInputStream baStream = new ByteArrayInputStream(dataBuf);
                     DataInputStream in = new DataInputStream(baStream);
                     int listSize = in.readInt();                       
                     
                     PersonDataSource personDs = new PersonDataSource(getApplicationContext());
                     try{
                    	 personDs.open();
                    	 for(int i=0; i < listSize; i++){
	                    	 Person p = new Person(in.readLong());
	                    	 p.setFirstName(in.readUTF());
	                    	 p.setSecondName(in.readUTF());
	                    	 p.seteMailAddress(in.readUTF());
	                    	 p.setPhoneNumber(in.readUTF());
	                    	 p.setMaxLoanDays(in.readInt());
	                    	 personDs.addOrUpdate(p);
                    	 }
                     } finally{
                    	 personDs.close();
                    	 baStream.close();
                    	 in.close();
                     }
	             } else if(PREF_BOOLEAN.equals(key)){
	            	 byte[] dataBuf = new byte[dataSize];
                     data.readEntityData(dataBuf, 0, dataSize);
                     ByteArrayInputStream baStream = new ByteArrayInputStream(dataBuf);
                     DataInputStream in = new DataInputStream(baStream);
                     
                     int size = in.readInt();   
                                          
                     SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                     try {                    	 
                    	 for(int i=0; i < size; i++){
                    		 // Left-to-right argument evaluation reads the key before its value;
                    		 // keys come from the data, so every pair in the entity is stored, not
                    		 // only the eleven onBackup names.
                    		 editor.putBoolean(in.readUTF(), in.readBoolean());
                    	 }
                     } finally{
                    	 baStream.close();
                    	 in.close();
                    	 // apply runs in finally, so pairs read before a failure are still saved.
                    	 editor.apply();
                     }
	             } else {
	            	 // Unknown entities have to be skipped explicitly so that readNextHeader can
	            	 // move on to the next one.
	            	 data.skipEntityData();
	             }
			} else {
				break;
			}
			
			
		}
		
		FileOutputStream outstream = new FileOutputStream(newState.getFileDescriptor());
		DataOutputStream out = new DataOutputStream(outstream);
		try{
			// The new state holds the restore time rather than the database timestamp, so the next
			// onBackup backs up again unless the two happen to be equal.
			out.writeLong(System.currentTimeMillis());
		}finally{
			out.close();
			outstream.close();
		}		
	}	
}
