/*
 * Supplies the Thai message patterns for the client as a ListResourceBundle, found by
 * ResourceBundle.getBundle when a Thai locale is requested. Each row pairs a fixed key with a
 * MessageFormat-style pattern whose numbered placeholders, such as {0} and {1}, are filled in when
 * the message is formatted. The keys cover program options, file access, the connection test,
 * download, upload, checkout, search and payload logging. A key that is absent here is looked up
 * in the parent bundles, following the usual ResourceBundle fallback rules.
 */
package oracle.ucm.client.i18n;

import java.util.ListResourceBundle;

/**
 * The _th suffix is what lets ResourceBundle's candidate-name search choose this class for Thai
 * locales, so the class name and package must stay in step with the base bundle name.
 */
public class ClientResources_th extends ListResourceBundle {
	@Override
	protected Object[][] getContents() {
		// Returns the shared static array without copying it. Every row must be a two-element key
		// and value pair, and a null key or value makes ListResourceBundle throw when it builds
		// its lookup table.
		return contents;
	}

	/**
	 * If a key appears twice, the later row silently replaces the earlier one in the lookup table,
	 * so keys must stay unique. Placeholder numbers follow argument order, not their position in
	 * the text. For example, UCMCLIENT_INVALID_OPTION_VALUE_ERROR formatted with "timeout" and
	 * "abc" puts "abc" in the {1} slot, which comes first in this sentence. A {0,number} slot
	 * formats its number with locale grouping, so 1234567 is shown as 1,234,567. Patterns must
	 * avoid bare single quotes, because MessageFormat treats them as quoting.
	 */
	static final Object[][] contents = {
			
		    { "UCMCLIENT_PROGRAM_OPTIONS_SUPPLIED",
		       "ตัวเลือกของโปรแกรมที่ระบุ:" },
			
			    { "UCMCLIENT_INVALID_OPTION_ERROR",
			       "ตัวเลือกของโปรแกรม \"{0}\" ไม่ถูกต้อง" },
		    
			    { "UCMCLIENT_INVALID_OPTION_VALUE_ERROR",
			       "ค่า \"{1}\" ที่ระบุสำหรับตัวเลือกของโปรแกรม \"{0}\" ไม่ถูกต้อง" },
			
			    { "UCMCLIENT_REQUIRED_OPTION_ERROR",
			       "ต้องระบุตัวเลือกของโปรแกรม \"{0}\"" },
			
			    { "UCMCLIENT_DEFAULTING_VALUE_FOR_OPTION",
			       "ไม่ได้ตั้งค่าตัวเลือก \"{0}\" ใช้ค่าดีฟอลต์สำหรับตัวเลือกเป็นค่า \"{1}\"" },
			
			    { "UCMCLIENT_OPTION_TRANSFORMED",
			    	"ตัวเลือก \"{0}\" มีการแปลงรูปแบบจาก \"{1}\" เป็น \"{2}\"" },
			
			    { "UCMCLIENT_FILE_READ_ERROR",
			       "ไม่สามารถอ่านไฟล์ \"{0}\"" },
			
			    { "UCMCLIENT_FILE_WRITE_ERROR",
			    "ไม่สามารถเขียนไปยังไฟล์ \"{0}\"" },
			
			    { "UCMCLIENT_LOG_FILE_WRITE_ERROR",
			    "ไม่สามารถเขียนไปยังล็อกไฟล์ \"{0}\"" },
			
			    { "UCMCLIENT_PASSWORD_FILE_READ_ERROR",
			    "ไม่สามารถอ่านไฟล์รหัสผ่าน \"{0}\"" },
			
			
			    { "UCMCLIENT_PERFORMING_CONNECTION_TEST",
			    "กำลังดำเนินการทดสอบการเชื่อมต่อ (PING_SERVER) ..." },
			
			    { "UCMCLIENT_CONNECTION_TEST_RESPONSE",
			    "การตอบกลับสำหรับการทดสอบการเชื่อมต่อ (PING_SERVER) ..." }, 
			
			    { "UCMCLIENT_CONNECTION_TEST_SUCCESSFUL",
			    "การทดสอบการเชื่อมต่อเสร็จสมบูรณ์" },
			
			    { "UCMCLIENT_UNEXPECTED_USER_ERROR",
			    "การทดสอบการเชื่อมต่อแสดงผลผู้ใช้ \"{0}\" โดยไม่คาดหมาย" },
			
			
			    { "UCMCLIENT_CONTENT_SERVER_UNAVAILABLE_ERROR",
			    	"Oracle WebCenter Content Server ไม่สามารถเข้าถึงได้หรือไม่สามารถใช้ได้" },
			
			    { "UCMCLIENT_PERFORMING_DOWNLOAD",
			    "กำลังดำเนินการดาวน์โหลด (GET_FILE) ..." },
			
			    { "UCMCLIENT_DOWNLOAD_RESPONSE_NULL_ERROR",
			    "การตอบกลับไปยังการดาวน์โหลด (GET_FILE) เป็นนัล" },
			
			    { "UCMCLIENT_DOWNLOAD_RESPONSE_NOT_A_STREAM_ERROR",
			    "Content Server ตอบกลับไปยังคำขอดาวน์โหลด (GET_FILE) ด้วยเพย์โหลดที่มีข้อผิดพลาด" },
			
			    { "UCMCLIENT_DOWNLOAD_REPORTED_SIZE",
			    "... ขนาดที่รายงานของการดาวน์โหลดไฟล์: {0,number} ไบต์" },
			
			    { "UCMCLIENT_DOWNLOAD_STATS",
			    "... การดาวน์โหลดไฟล์ใช้เวลา {0,number} วินาที มีการอ่านข้อมูล {1,number} ไบต์" },
			
			    { "UCMCLIENT_DOWNLOAD_SUCCESSFUL",
			    "การดาวน์โหลดเสร็จสมบูรณ์" },
			
			    { "UCMCLIENT_PERFORMING_UPLOAD",
			    "กำลังดำเนินการอัปโหลด (CHECKIN_UNIVERSAL) ..." },
			
			    { "UCMCLIENT_UPLOAD_RESPONSE_NULL_ERROR",
			    "การตอบกลับไปยังการอัปโหลด (CHECKIN_UNIVERSAL) เป็นนัล" },
			
			    { "UCMCLIENT_UPLOAD_RESPONSE_NOT_A_BINDER_ERROR",
			    "ไม่สามารถประมวลผลการตอบกลับไปยังคำขออัปโหลด (CHECKIN_UNIVERSAL)" },
			    
			    { "UCMCLIENT_UPLOAD_STATS",
			    "... การอัปโหลดไฟล์ใช้เวลา {0,number} วินาที" },
			
			    { "UCMCLIENT_UPLOAD_SUCCESSFUL",
			    "การอัปโหลดเสร็จสมบูรณ์" },
			
			    { "UCMCLIENT_PERFORMING_CHECKOUT",
			    "กำลังดำเนินการเช็คเอาต์ (CHECKOUT_BY_NAME) ..." },
			
			    { "UCMCLIENT_CHECKOUT_RESPONSE_NULL_ERROR",
			    "การตอบกลับไปยังการเช็คเอาต์ (CHECKOUT_BY_NAME) เป็นนัล" },
			
			    { "UCMCLIENT_CHECKOUT_RESPONSE_NOT_A_BINDER_ERROR",
			    "ไม่สามารถประมวลผลการตอบกลับไปยังคำขอเช็คเอาต์ (CHECKOUT_BY_NAME)" },
			    
			    { "UCMCLIENT_CHECKOUT_IGNORE_STATUS22",
			    "... ไม่ประมวลผลรหัสสถานะการเช็คเอาต์ -22" },
			    
			    { "UCMCLIENT_CHECKOUT_STATS",
			    "... การเช็คเอาต์ใช้เวลา {0,number} วินาที" },
			
			    { "UCMCLIENT_CHECKOUT_SUCCESSFUL",
			    "การเช็คเอาต์เสร็จสมบูรณ์" },
			
			    { "UCMCLIENT_PERFORMING_SEARCH",
			    "กำลังดำเนินการค้นหา (GET_SEARCH_RESULTS) ..." },
			
			    { "UCMCLIENT_SEARCH_RESPONSE_NULL_ERROR",
			    "การตอบกลับไปยังการค้นหา (GET_SEARCH_RESULTS) เป็นนัล" },
			
			    { "UCMCLIENT_SEARCH_RESPONSE_NOT_A_BINDER_ERROR",
			    "ไม่สามารถประมวลผลการตอบกลับไปยังคำขอการค้นหา (GET_SEARCH_RESULTS)" },
			    
			    { "UCMCLIENT_SEARCH_STATS",
			    "... การค้นหาใช้เวลา {0,number} วินาที" },
			
			    { "UCMCLIENT_SEARCH_COMPLETED",
			    "การค้นหาเสร็จสมบูรณ์" },

			{ "UCMCLIENT_CONTENT_SERVER_REQUEST_PAYLOAD",
				"เพย์โหลดของคำขอสำหรับ Content Server:" },

			    { "UCMCLIENT_CONTENT_SERVER_RESPONSE_PAYLOAD",
			    "เพย์โหลดของการตอบกลับสำหรับ Content Server:" },
			
			    { "UCMCLIENT_CUSTOM_METADATA_ADDED_TO_REQUEST_PAYLOAD",
			    "ชุดเมตะดาต้าที่กำหนดเอง: \"{0}\"=\"{1}\"" },

	};
	
	


	// Returns the release information string for this resource bundle.
	public static Object idcVersionInfo(Object aID) {
		// Ignores its argument and always returns the same constant string of comma-separated
		// key=value pairs.
		return "releaseInfo=dev,releaseRevision=$Rev: 114302 $";
	}
	


}
