/*
 * Turns an XML organization tree, delivered as start/end element events, into nested objects.
 * Organization holds one root Department. Departments hold child departments and devices, and
 * devices hold channels, alarms and alarm outputs, each node keeping its XML attributes in a
 * string map whose getters parse numbers with a 0 fallback. onStartElement attaches each
 * recognised element's object to the object on top of m_xmlNode and pushes it, and onEndElement
 * pops it. An unrecognised element switches on skip mode until its end tag. removeUselessProperty
 * prunes attributes down the tree.
 */
package dh.android.protocol.dssprotocol;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * 响应类，获取文件响应<br>
 * 使用XMLParse解析完成
 */
public class DHCFLGetFileResponse extends DHCFLResponse {
	private final String STR_ORGANIZATION = "Organization";
	private final String STR_DEPARTMENT = "Department";
	private final String STR_DEVICE = "Device";
	private final String STR_CHANNEL = "Channel";
	private final String STR_ALARM = "Alarm";
	private final String STR_ALARMOUT = "Alarmout";
	private Organization m_organiation;
	/**
	 * Objects of the recognised elements that are still open; the top is the parent the next
	 * element attaches to, and each recognised end tag pops one entry.
	 */
	private Stack<Object> m_xmlNode;
	/**
	 * Local name of the element just started; while skipping, it holds the unsupported element's
	 * name, whose end tag ends the skip.
	 */
	private String m_strXmlNodeName;
	/**
	 * True while inside an unsupported element; start tags are then ignored and end tags pop
	 * nothing.
	 */
	private boolean m_bNotSupportNode;
	
	/**
	 * 默认构造函数
	 */
	public DHCFLGetFileResponse() {
		super();
		m_organiation = null;
		m_xmlNode = null;
		m_strXmlNodeName = null;
		m_bNotSupportNode = false;
		// The tree and stack are created once and onStartDocument does not reset them, so each
		// document needs a fresh response object or its nodes are added to the earlier tree.
		m_organiation = new Organization();
		m_xmlNode = new Stack<Object>();
	}

	/**
	 * XML报文转换后的Organization
	 * @return 返回响应的Organization
	 */
	public Organization getOrganization() {
		return m_organiation;
	}

	/**
	 * Root of the parsed tree: the Organization element's attributes plus the single root
	 * Department.
	 */
	public class Organization {
		public static final String STR_DSSTITLE = "dsstitle";
		public static final String STR_GRADE = "grade";
		public static final String STR_MODIFIED_TIME = "modifiedTime";
		
		private Department m_department;
		private Map<String, String> m_mapOrganizationAttr;

		public Organization() {
			m_department = new Department();
			m_mapOrganizationAttr = new HashMap<String, String>();
		}

		/**
		 * DepartMent
		 * @return 返回DepartMent
		 */
		public Department getDepartment() {
			return m_department;
		}

		public String getDssTitle() {
			return m_mapOrganizationAttr.get(STR_DSSTITLE);
		}

		/**
		 * A missing or non-numeric "grade" gives 0, since Integer.valueOf throws
		 * NumberFormatException for null as well as for text like "abc"; "3" gives 3. The other
		 * numeric getters in these classes fall back the same way.
		 */
		public int getGrade() {
			int nGrade = 0;
			
			try {
				nGrade = Integer.valueOf(m_mapOrganizationAttr.get(STR_GRADE));
			}
			catch (NumberFormatException e) {
				e.printStackTrace();
				nGrade = 0;
			}
			
			return nGrade;
		}

		public String getModifiedTime() {
			return m_mapOrganizationAttr.get(STR_MODIFIED_TIME);
		}
	}
	
	/**
	 * One department node: its attributes plus child departments and devices, pushed onto Stacks
	 * in document order, and iteration runs from the first pushed.
	 */
	public class Department {
		public static final String STR_ID = "id";
		public static final String STR_NAME = "name";
		public static final String STR_CODING = "coding";
		public static final String STR_TYPE = "type";
		public static final String STR_ENCODE = "encode";
		
		private Stack<Device> m_device;
		private Stack<Department> m_department;
		private Map<String, String> m_mapDepartmentAttr;
		
		public Department() {
			m_device = new Stack<Device>();
			m_department = new Stack<Department>();
			m_mapDepartmentAttr = new HashMap<String, String>();
		}

		/**
		 * 删除无用的属性，包括Department下的所有节点
		 */
		public void removeUselessProperty() {
			// Drops type and encode, then recurses so the whole subtree is pruned; id, name,
			// coding and any unlisted attributes remain.
			if (m_mapDepartmentAttr.containsKey(STR_TYPE))
				m_mapDepartmentAttr.remove(STR_TYPE);
			
			if (m_mapDepartmentAttr.containsKey(STR_ENCODE))
				m_mapDepartmentAttr.remove(STR_ENCODE);
			
			if (m_department != null) {
				for (Department dep : m_department) {
					dep.removeUselessProperty();
				}
			}
			
			if (m_device != null) {
				for (Device device : m_device) {
					device.removeUselessProperty();
				}
			}
		}
		
		public Stack<Department> getDepartment() {
			return m_department;
		}
		
		public Stack<Device> getDevice() {
			return m_device;
		}
		
		public String getCoding() {
			return m_mapDepartmentAttr.get(STR_CODING);
		}

		/**
		 * Failure here is silent, unlike the other numeric getters; after removeUselessProperty
		 * the key is gone, so this returns 0.
		 */
		public int getEncode() {
			int nEncode = 0;
			
			try {
				nEncode = Integer.valueOf(m_mapDepartmentAttr.get(STR_ENCODE));
			}
			catch (NumberFormatException e) {
			}
			
			return nEncode;
		}

		public String getId() {
			return m_mapDepartmentAttr.get(STR_ID);
		}

		public String getName() {
			return m_mapDepartmentAttr.get(STR_NAME);
		}

		public String getType() {
			return m_mapDepartmentAttr.get(STR_TYPE);
		}
	}
	
	/**
	 * Device node with its attributes and three child lists. Its "channel" attribute is a count
	 * read by getChannelCount, separate from the Channel children.
	 */
	public class Device {
		public static final String STR_ALERT = "alert";
		public static final String STR_ALERTOUT = "alertout";
		public static final String STR_ASSIST_STREAM = "assiststream";
		public static final String STR_CHANNEL = "channel";
		public static final String STR_CODING = "coding";
		public static final String STR_DESC = "desc";
		public static final String STR_ID = "id";
		public static final String STR_IP = "ip";
		public static final String STR_MANUFACTURER = "manufacturer";
		public static final String STR_MODEL = "model";
		public static final String STR_MULTIPREVIEW = "multipreview";
		public static final String STR_PASSWORD = "password";
		public static final String STR_PORT = "port";
		public static final String STR_RIGHTS = "rights";
		public static final String STR_TITLE = "title";
		public static final String STR_TYPE = "type";
		public static final String STR_TYPE_ID = "typeid";
		public static final String STR_USER = "user";
		
		private Stack<Channel> m_channel;
		private Stack<Alarm> m_alarm;
		private Stack<Alarmout> m_alarmout;
		private Map<String, String> m_mapDeviceAttr;
		
		public Device() {
			m_channel = new Stack<Channel>();
			m_alarm = new Stack<Alarm>();
			m_alarmout = new Stack<Alarmout>();
			m_mapDeviceAttr = new HashMap<String, String>();
		}

		/**
		 * 删除无用的属性，包括Device下的所有节点
		 */
		public void removeUselessProperty() {
			// Removes every attribute a getter reads except id, title and channel, then prunes the
			// channels, alarms and alarm outputs.
			if (m_mapDeviceAttr != null) {
				if (m_mapDeviceAttr.containsKey(STR_ALERT))
					m_mapDeviceAttr.remove(STR_ALERT);
				
				if (m_mapDeviceAttr.containsKey(STR_ALERTOUT))
					m_mapDeviceAttr.remove(STR_ALERTOUT);
				
				if (m_mapDeviceAttr.containsKey(STR_ASSIST_STREAM))
					m_mapDeviceAttr.remove(STR_ASSIST_STREAM);
				
				if (m_mapDeviceAttr.containsKey(STR_CODING))
					m_mapDeviceAttr.remove(STR_CODING);
				
				if (m_mapDeviceAttr.containsKey(STR_DESC))
					m_mapDeviceAttr.remove(STR_DESC);
				
				if (m_mapDeviceAttr.containsKey(STR_IP))
					m_mapDeviceAttr.remove(STR_IP);
				
				if (m_mapDeviceAttr.containsKey(STR_MANUFACTURER))
					m_mapDeviceAttr.remove(STR_MANUFACTURER);
				
				if (m_mapDeviceAttr.containsKey(STR_MODEL))
					m_mapDeviceAttr.remove(STR_MODEL);
				
				if (m_mapDeviceAttr.containsKey(STR_MULTIPREVIEW))
					m_mapDeviceAttr.remove(STR_MULTIPREVIEW);
				
				if (m_mapDeviceAttr.containsKey(STR_PASSWORD))
					m_mapDeviceAttr.remove(STR_PASSWORD);
				
				if (m_mapDeviceAttr.containsKey(STR_PORT))
					m_mapDeviceAttr.remove(STR_PORT);
				
				if (m_mapDeviceAttr.containsKey(STR_RIGHTS))
					m_mapDeviceAttr.remove(STR_RIGHTS);
				
				if (m_mapDeviceAttr.containsKey(STR_TYPE))
					m_mapDeviceAttr.remove(STR_TYPE);
				
				if (m_mapDeviceAttr.containsKey(STR_TYPE_ID))
					m_mapDeviceAttr.remove(STR_TYPE_ID);
				
				if (m_mapDeviceAttr.containsKey(STR_USER))
					m_mapDeviceAttr.remove(STR_USER);
			}
			
			if (m_channel != null) {
				for (Channel chn : m_channel) {
					chn.removeUselessProperty();
				}
			}
			
			if (m_alarm != null) {
				for (Alarm alarm : m_alarm) {
					alarm.removeUselessProperty();
				}
			}
			
			if (m_alarmout != null) {
				for (Alarmout alarmOut : m_alarmout) {
					alarmOut.removeUselessProperty();
				}
			}
		}
		
		public Stack<Channel> getChannel() {
			return m_channel;
		}
		
		public Stack<Alarm> getAlarm() {
			return m_alarm;
		}
		
		public Stack<Alarmout> getAlarmout() {
			return m_alarmout;
		}
		
		public int getAlert() {
			int nAlert = 0;
			
			try {
				nAlert = Integer.valueOf(m_mapDeviceAttr.get(STR_ALERT));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				nAlert = 0;
			}
			
			return nAlert;
		}

		public int getAlertout() {
			int nAlertout = 0;
			
			try {
				nAlertout = Integer.valueOf(m_mapDeviceAttr.get(STR_ALERTOUT));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				nAlertout = 0;
			}
			
			return nAlertout;
		}

		public int getAssistStream() {
			int nAssistStream = 0;
			try {
				nAssistStream = Integer.valueOf(m_mapDeviceAttr.get(STR_ASSIST_STREAM));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				nAssistStream = 0;
			}
			return nAssistStream;
		}

		/**
		 * channel="4" gives 4. The number of Channel children is getChannel().size() and is read
		 * independently of this value.
		 */
		public int getChannelCount() {
			int nChannel = 0;
			try {
				nChannel = Integer.valueOf(m_mapDeviceAttr.get(STR_CHANNEL));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				nChannel = 0;
			}
			return nChannel;
		}

		public String getCoding() {
			return m_mapDeviceAttr.get(STR_CODING);
		}

		public String getDesc() {
			return m_mapDeviceAttr.get(STR_DESC);
		}

		public String getId() {
			return m_mapDeviceAttr.get(STR_ID);
		}

		public String getIp() {
			return m_mapDeviceAttr.get(STR_IP);
		}
		
		public int getManufacturer() {
			int nManufacturer = 0;
			try {
				nManufacturer = Integer.valueOf(m_mapDeviceAttr.get(STR_MANUFACTURER));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				nManufacturer = 0;
			}
			
			return nManufacturer;
		}

		public String getModel() {
			return m_mapDeviceAttr.get(STR_MODEL);
		}
		public int getMultipreview() {
			int nMultipreview = 0;

			try {
				nMultipreview = Integer.valueOf(m_mapDeviceAttr.get(STR_MULTIPREVIEW));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				nMultipreview = 0;
			}
			
			return nMultipreview;
		}
		
		public String getPassword() {
			return m_mapDeviceAttr.get(STR_PASSWORD);
		}

		public int getPort() {
			int nPort = 0;
			try {
				nPort = Integer.valueOf(m_mapDeviceAttr.get(STR_PORT));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				nPort = 0;
			}
			
			return nPort;
		}

		public String getRights() {
			return m_mapDeviceAttr.get(STR_RIGHTS);
		}

		public String getTitle() {
			return m_mapDeviceAttr.get(STR_TITLE);
		}

		public String getType() {
			return m_mapDeviceAttr.get(STR_TYPE);
		}
		
		public int getTypeid() {
			int nTypeid = 0;
			try {
				nTypeid = Integer.valueOf(m_mapDeviceAttr.get(STR_TYPE_ID));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				nTypeid = 0;
			}
			
			return nTypeid;
		}
		
		public String getUser() {
			return m_mapDeviceAttr.get(STR_USER);
		}
	}
	
	/**
	 * Channel node under a Device; after pruning, id, num, title and unlisted attributes remain.
	 */
	public class Channel {
		public static final String STR_CAMERA = "camera";
		public static final String STR_DESC = "desc";
		public static final String STR_ID = "id";
		public static final String STR_NUM = "num";
		public static final String STR_TITLE = "title";
		Map<String, String> m_mapChannelAttr = null;
		
		public Channel() {
			m_mapChannelAttr = new HashMap<String, String>();
		}
		
		/**
		 * 删除Channel的无用属性
		 */
		public void removeUselessProperty() {
			if (m_mapChannelAttr.containsKey(STR_CAMERA))
				m_mapChannelAttr.remove(STR_CAMERA);
			
			if (m_mapChannelAttr.containsKey(STR_DESC))
				m_mapChannelAttr.remove(STR_DESC);
		}

		public int getCamera() {
			int nCamera = 0;
			try {
				nCamera = Integer.valueOf(m_mapChannelAttr.get(STR_CAMERA));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				nCamera = 0;
			}
			return nCamera;
		}
		
		public String getDesc() {
			return m_mapChannelAttr.get(STR_DESC);
		}
		
		public String getId() {
			return m_mapChannelAttr.get(STR_ID);
		}
		
		public String getNum() {
			return m_mapChannelAttr.get(STR_NUM);
		}
		
		public String getTitle() {
			return m_mapChannelAttr.get(STR_TITLE);
		}
	}
	
	public class Alarm {
		public static final String STR_ALERT_GRADE = "alertGrade";
		public static final String STR_ALERT_TYPE = "alerttype";
		public static final String STR_ID = "id";
		public static final String STR_NUM = "num";
		public static final String STR_TITLE = "title";
		Map<String, String> m_mapAlarmAttr = null;
		
		public Alarm() {
			m_mapAlarmAttr = new HashMap<String, String>();
		}

		/**
		 * 删除Alarm的全部属性
		 */
		public void removeUselessProperty() {
			// After this the map is null, so every getter of this Alarm throws
			// NullPointerException; read alarm values before Device.removeUselessProperty.
			m_mapAlarmAttr = null;
		}
		
		public int getAlertGrade() {
			int nAlertGrade = 0;
			
			try {
				nAlertGrade = Integer.valueOf(m_mapAlarmAttr.get(STR_ALERT_GRADE));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				nAlertGrade = 0;
			}
			
			return nAlertGrade;
		}
		
		public int getAlertType() {
			int nAlertType = 0;
			
			try {
				nAlertType = Integer.valueOf(m_mapAlarmAttr.get(STR_ALERT_TYPE));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				nAlertType = 0;
			}
			
			return nAlertType;
		}
		
		public String getId() {
			return m_mapAlarmAttr.get(STR_ID);
		}
		
		public int getNum() {
			int nNum = 0;
			
			try {
				nNum = Integer.valueOf(m_mapAlarmAttr.get(STR_NUM));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				nNum = 0;
			}
			
			return nNum;
		}
		
		public String getTitle() {
			return m_mapAlarmAttr.get(STR_TITLE);
		}
	}
	
	public class Alarmout {
		public static final String STR_ALERT_DEV = "alertdev";
		public static final String STR_ALERT_TYPE = "alerttype";
		public static final String STR_ID = "id";
		public static final String STR_NUM = "num";
		public static final String STR_TITLE = "title";
		Map<String, String> m_mapAlarmoutAttr = null;
		
		public Alarmout() {
			m_mapAlarmoutAttr = new HashMap<String, String>();
		}

		/**
		 * 删除Alarmout的全部属性
		 */
		public void removeUselessProperty() {
			// Same as Alarm: the getters must not be called after this.
			m_mapAlarmoutAttr = null;
		}
		
		public int getAlertDev() {
			int nAlertDev = 0;
			
			try {
				nAlertDev = Integer.valueOf(m_mapAlarmoutAttr.get(STR_ALERT_DEV));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				nAlertDev = 0;
			}
			
			return nAlertDev;
		}
		
		public int getAlertType() {
			int nAlertType = 0;
			
			try {
				nAlertType = Integer.valueOf(m_mapAlarmoutAttr.get(STR_ALERT_TYPE));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				nAlertType = 0;
			}
			
			return nAlertType;
		}
		
		public String getId() {
			return m_mapAlarmoutAttr.get(STR_ID);
		}
		
		public int getNum() {
			int nNum = 0;
			
			try {
				nNum = Integer.valueOf(m_mapAlarmoutAttr.get(STR_NUM));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				nNum = 0;
			}
			
			return nNum;
		}
		
		public String getTitle() {
			return m_mapAlarmoutAttr.get(STR_TITLE);
		}
	}
	
	/**
	 * Text content is ignored; all data comes from element attributes.
	 */
	@Override
	public void onCharacters(char[] ch, int start, int length) {

	}

	@Override
	public void onEndDocument() {


	}

	@Override
	public void onEndElement(String uri, String localName, String qName) {
		// Outside skip mode every end tag closes a recognised element, because an unsupported one
		// sets skip mode without pushing, so this pop keeps the stack matched to the open
		// elements.
		if (!m_bNotSupportNode) {
			m_xmlNode.pop();
			m_strXmlNodeName = null;
		}
		else if (m_strXmlNodeName != null && m_strXmlNodeName.equals(localName)) {
			// 不支持的节点结束，恢复解析
			m_bNotSupportNode = false;
			m_strXmlNodeName = null;
		}
	}

	@Override
	public void onStartDocument() {

	}

	@Override
	public void onStartElement(String uri, String localName, String qName,
			Attributes attributes) {
		// While skipping, nested start tags are ignored even when recognised, so a Device inside
		// an unknown wrapper is dropped with its subtree.
		if (!m_bNotSupportNode) {
			m_strXmlNodeName = localName;
			// Names match case-insensitively, so "device" is handled like "Device".
			if (m_strXmlNodeName.compareToIgnoreCase(STR_ORGANIZATION) == 0) {
				for (int i = 0; i < attributes.getLength(); i++) {
					// Organization attributes are keyed by getQName, while every other element
					// uses getLocalName.
					String strName = attributes.getQName(i);
					String strValue = attributes.getValue(i);
					m_organiation.m_mapOrganizationAttr.put(strName, strValue);
				}
				// The same object is pushed each time, so a following Department sees an
				// Organization on top.
				m_xmlNode.push(m_organiation);
			}
			else if (m_strXmlNodeName.compareToIgnoreCase(STR_DEPARTMENT) == 0) {
				// A Department directly under Organization fills the single root Department, so a
				// second such element merges its attributes into it. One under another Department
				// becomes a new child. Anywhere else, peek throws on an empty stack or the cast
				// throws.
				Object obj = m_xmlNode.peek();
				if (obj instanceof Organization) {
					for (int i = 0; i < attributes.getLength(); i++) {
						m_organiation.m_department.m_mapDepartmentAttr.put(attributes.getLocalName(i), 
													attributes.getValue(i));
					}
					m_xmlNode.push(m_organiation.m_department);
				}
				else {
					Department preDepartment = (Department)obj;
					Department newDepartment = new Department();
					for (int i = 0; i < attributes.getLength(); i++) {
						newDepartment.m_mapDepartmentAttr.put(attributes.getLocalName(i), 
								attributes.getValue(i));
					}
					preDepartment.m_department.push(newDepartment);
					m_xmlNode.push(newDepartment);
				}
			}
			else if (m_strXmlNodeName.compareToIgnoreCase(STR_DEVICE) == 0) {
				// A Device must be a direct child of a Department, or the cast below throws
				// ClassCastException.
				Device device = new Device();
				for (int i = 0; i < attributes.getLength(); i++) {
					device.m_mapDeviceAttr.put(attributes.getLocalName(i), 
								attributes.getValue(i));
				}
				Department department = (Department) m_xmlNode.peek();
				department.m_device.push(device);
				m_xmlNode.push(device);
			}
			else if (m_strXmlNodeName.compareToIgnoreCase(STR_CHANNEL) == 0) {
				// Channel, Alarm and Alarmout elements must be direct children of a Device for the
				// cast to hold.
				Channel channel = new Channel();
				for (int i = 0; i < attributes.getLength(); i++) {
					channel.m_mapChannelAttr.put(attributes.getLocalName(i), 
							attributes.getValue(i));
				}
				Device device = (Device) m_xmlNode.peek();
				device.m_channel.push(channel);
				m_xmlNode.push(channel);
			}
			else if (m_strXmlNodeName.compareToIgnoreCase(STR_ALARM) == 0) {
				Alarm alarm = new Alarm();
				for (int i = 0; i < attributes.getLength(); i++) {
					alarm.m_mapAlarmAttr.put(attributes.getLocalName(i), 
							attributes.getValue(i));
				}
				Device device = (Device) m_xmlNode.peek();
				device.m_alarm.push(alarm);
				m_xmlNode.push(alarm);	
			}
			else if (m_strXmlNodeName.compareToIgnoreCase(STR_ALARMOUT) == 0) {
				Alarmout alarmout = new Alarmout();
				for (int i = 0; i < attributes.getLength(); i++) {
					alarmout.m_mapAlarmoutAttr.put(attributes.getLocalName(i), 
							attributes.getValue(i));
				}
				Device device = (Device) m_xmlNode.peek();
				device.m_alarmout.push(alarmout);
				m_xmlNode.push(alarmout);	
			}
			else {
				// Unknown element: nothing is pushed, and handling pauses until its end tag.
				m_bNotSupportNode = true;
			}
		}
	}
	
}
