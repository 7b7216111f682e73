/*
 * Turns the XML result of a bus-information query into lists of drivers, on-board staff and cars
 * through SAX callbacks. onStartElement creates a fresh LinkedList at each list element and
 * records which kind was seen last in m_nBusInfoType. For each following item element, it copies
 * every attribute into a new item's string map and appends the item to that list. Element text is
 * ignored, so all data arrives as attributes. The item getters read those maps by fixed attribute
 * names, formatting epoch-second dates with getTimeString and parsing numbers with the boxed
 * parsers; a missing or malformed value yields null or 0.
 */
package dh.android.protocol.dssprotocol;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/** 
 * \~chinese
 * @brief 获取公交信息响应
 * 
 * @note 
 * 获取公交信息响应
 * 
 */
public class DHCFLGetBusInfoResponse extends DHCFLResponse
{
	//////////////////////常量定义/////////////////////////
	//公交司机信息
	private static final String STR_DRIVER_LIST = "DriverList";					///< 节点名称字符串
	
	/**
	 * Element names are compared case-insensitively in onStartElement, so "driveritem" or
	 * "DRIVERITEM" match this constant as well.
	 */
	private static final String STR_DRIVER_ITEM = "DriverItem";					///< 节点名称字符串
	/**
	 * Set to the qName at each start tag and reset to null at each end tag; it is only read inside
	 * onStartElement itself.
	 */
	private String m_strXmlNodeName = null;											///< 当前节点名称
	/**
	 * Stays null until a DriverList element is parsed; a second DriverList replaces it with an
	 * empty list, dropping the drivers collected before.
	 */
	private List<DriverItem> m_listDriver = null;									///< 司机列表
	
	//随车人员信息
	private static final String STR_TRAINMAN_LIST = "TrainmanList";				///< 节点名称字符串
	private static final String STR_TRAINMAN_ITEM = "TrainmanItem";				///< 节点名称字符串
	/**
	 * Same lifecycle as m_listDriver: created by a TrainmanList element and filled by the
	 * TrainmanItem elements that follow it.
	 */
	private List<TrainmanItem> m_listTrainman = null;								///< 随车人员列表

	//车辆信息
	private static final String STR_CAR_LIST = "CarList";						///< 节点名称字符串
	private static final String STR_CAR_ITEM = "CarItem";						///< 节点名称字符串
	/**
	 * Created by a CarList element and filled by CarItem elements; remains null if the response
	 * contained no CarList.
	 */
	private List<CarItem> m_listCar = null;										///< 车辆列表
	
	///公交信息类型：1-司机，2-随车人员，3-车辆
	private int m_nBusInfoType = 0;
	
	//////////////////////////////////////////////////////////////
	
	/** 
	 * \~chinese
	 * @brief 公交司机信息
	 * 
	 * @note 
	 * 
	 */
	public class DriverItem
	{
		/**
		 * Filled by onStartElement with every attribute of a DriverItem element, keyed by the raw
		 * qName; attributes with no matching constant below are kept but have no getter.
		 */
		public Map<String, String> m_mapDriverAttr = null;	///< 属性集合，用于保存本节点的所有属性的 key-value
		
		/**
		 * Each constant is the exact attribute name looked up in the map; unlike element names,
		 * attribute keys are matched case-sensitively.
		 */
		private static final String STR_ID = "id";           	///< 司机id
		private static final String STR_CODING = "coding";         ///< 编码
		private static final String STR_NO = "no";   			///< 工号
		private static final String STR_NAME = "name";   			///< 司机名
		private static final String STR_PSW = "psw";   		///< 司机用户名
		private static final String STR_PSD = "psd";   		///< 司机用户密码
		private static final String STR_IDCARD = "idcard";  		///< 身份证号码

		/**
		 * Birthday, recruit date and pass date are held as epoch-second strings and formatted by
		 * getTimeString in their getters.
		 */
		private static final String STR_BIRTHDAY = "birthday";     ///< 出生日期
		private static final String STR_RECRUITDATE = "recruitdate";	///< 入职时间
		private static final String STR_PASSDATE = "passdate";   	///< 过职时间
		private static final String STR_GENDER = "gender";   		///< 性别
		private static final String STR_CULTURE = "culture";   	///< 文化程度
		private static final String STR_ADDR = "addr";			///< 地址
		private static final String STR_PHONE = "phone";    		///< 手机号
		private static final String STR_TELEPHONE = "telephone";    ///< 电话号
		private static final String STR_POSTCODE= "postcode";   	///< 邮编
		private static final String STR_LINKMAN= "linkman";   		///< 紧急联系人
		private static final String STR_RELATION= "relation";    	///< 分组
		private static final String STR_BLOODTYPE= "bloodtype"; 	///< 血型
		private static final String STR_DRIVER_BRANDTYPE= "driverbrandtype";   	///< 其它证件类型
		private static final String STR_DRIVER_TYPE= "drivertype";       			///< 驾驶证类型
		private static final String STR_DRIVER_CARD= "drivecard";					///< 驾驶证号
		/**
		 * Both driving licence dates and the two service card dates are converted the same way as
		 * the birthday; all other fields are returned as raw strings.
		 */
		private static final String STR_DRIVE_CARGETDATE= "drivecargetdate";    	///< 领证日期
		private static final String STR_DRIVER_CARVAILDATE = "drivercarvaildate";  ///< 驾驶证有效日期
		private static final String STR_SERVICE_CARD= "servicecard";    						///< 服务证号
		private static final String STR_SERVICE_CARD_GETDATE= "servicecardgetdate";   		///< 服务证领证日期
		private static final String STR_SERVICE_CARD_VAILDATE= "servicecardvaildate";  		///< 服务证有效日期
		private static final String STR_SERVICE_CARD_RECORD= "servicecardrecord";			///< 服务证得分
		private static final String STR_RESUME= "resume";   		///< 个人履历
		private static final String STR_INITPOINT= "initpoint";   	///< 初始积分
		private static final String STR_LASTPOINT= "lastpoint";   	///< 最后积分
		private static final String STR_MEMO= "memo";     			///< 备注
		private static final String STR_PHOTO= "photo";   			///< 照片ID
		
		/**
		 * The map is created here so onStartElement can put attributes into it straight after
		 * construction.
		 */
		public DriverItem()
		{
			m_mapDriverAttr = new HashMap<String, String>();
		}
		
		/**
		 * Plain getters return the attribute text exactly as received, or null when the element
		 * lacked that attribute.
		 */
		public String getId()
		{
			return m_mapDriverAttr.get(STR_ID);
		}
		
		public String getCoding()
		{
			return m_mapDriverAttr.get(STR_CODING);
		}
		
		public String getNumber()
		{
			return m_mapDriverAttr.get(STR_NO);
		}
		
		public String getName()
		{
			return m_mapDriverAttr.get(STR_NAME);
		}
		
		public String getPSW()
		{
			return m_mapDriverAttr.get(STR_PSW);
		}
		
		public String getPSD()
		{
			return m_mapDriverAttr.get(STR_PSD);
		}
		
		public String getIDCard()
		{
			return m_mapDriverAttr.get(STR_IDCARD);
		}
		
		/**
		 * Long.valueOf throws NumberFormatException both for a null (missing) value and for
		 * non-numeric text, so either case leaves the result null; "86400" formats as the day
		 * after the epoch in the default time zone.
		 */
		public String getBirthday()
		{
			String time = null;
			
			try
			{
				time = getTimeString(Long.valueOf(m_mapDriverAttr.get(STR_BIRTHDAY)));
			}
			catch(NumberFormatException e)
			{
							
			}
			
			return time;
		}
		
		/**
		 * Same conversion and null fallback as getBirthday, applied to recruitdate.
		 */
		public String getRecruitDate()
		{
			String time = null;
			
			try
			{
				time = getTimeString(Long.valueOf(m_mapDriverAttr.get(STR_RECRUITDATE)));
			}
			catch(NumberFormatException e)
			{
							
			}
			
			return time;
		}
		
		/**
		 * Same conversion and null fallback as getBirthday, applied to passdate.
		 */
		public String getPassDate()
		{
			String time = null;
			
			try
			{
				time = getTimeString(Long.valueOf(m_mapDriverAttr.get(STR_PASSDATE)));
			}
			catch(NumberFormatException e)
			{
							
			}
			
			return time;
		}
		
		public String getGender()
		{
			return m_mapDriverAttr.get(STR_GENDER);
		}
		
		public String getCulture()
		{
			return m_mapDriverAttr.get(STR_CULTURE);
		}
		
		public String getAddress()
		{
			return m_mapDriverAttr.get(STR_ADDR);
		}
		
		public String getPhone()
		{
			return m_mapDriverAttr.get(STR_PHONE);
		}
		
		public String getTelPhone()
		{
			return m_mapDriverAttr.get(STR_TELEPHONE);
		}
		
		public String getPostCode()
		{
			return m_mapDriverAttr.get(STR_POSTCODE);
		}
		
		public String getLinkMan()
		{
			return m_mapDriverAttr.get(STR_LINKMAN);
		}
		
		public String getRelation()
		{
			return m_mapDriverAttr.get(STR_RELATION);
		}
		
		public String getBloodType()
		{
			return m_mapDriverAttr.get(STR_BLOODTYPE);
		}
		
		public String getDriverBrandType()
		{
			return m_mapDriverAttr.get(STR_DRIVER_BRANDTYPE);
		}
		
		public String getDriverType()
		{
			return m_mapDriverAttr.get(STR_DRIVER_TYPE);
		}
		
		public String getDriverCard()
		{
			return m_mapDriverAttr.get(STR_DRIVER_CARD);
		}
		
		/**
		 * Returns null if drivecargetdate is absent or not a whole number, otherwise the formatted
		 * time.
		 */
		public String getDriveCargetDate()
		{
			String time = null;
			
			try
			{
				time = getTimeString(Long.valueOf(m_mapDriverAttr.get(STR_DRIVE_CARGETDATE)));
			}
			catch(NumberFormatException e)
			{
							
			}
			
			return time;
		}
		
		/**
		 * Same epoch-second conversion as getBirthday, applied to drivercarvaildate.
		 */
		public String getDriverCarvaildate()
		{
			String time = null;
			
			try
			{
				time = getTimeString(Long.valueOf(m_mapDriverAttr.get(STR_DRIVER_CARVAILDATE)));
			}
			catch(NumberFormatException e)
			{
							
			}
			
			return time;
		}
		
		public String getServiceCard()
		{
			return m_mapDriverAttr.get(STR_SERVICE_CARD);
		}
		
		/**
		 * Same epoch-second conversion as getBirthday, applied to servicecardgetdate.
		 */
		public String getServiceCardGetDate()
		{
			String time = null;
			
			try
			{
				time = getTimeString(Long.valueOf(m_mapDriverAttr.get(STR_SERVICE_CARD_GETDATE)));
			}
			catch(NumberFormatException e)
			{
							
			}
			
			return time;
		}
				
		/**
		 * Same epoch-second conversion as getBirthday, applied to servicecardvaildate.
		 */
		public String getServiceCardVaildate()
		{
			String time = null;
			
			try
			{
				time = getTimeString(Long.valueOf(m_mapDriverAttr.get(STR_SERVICE_CARD_VAILDATE)));
			}
			catch(NumberFormatException e)
			{
							
			}
			
			return time;
		}
		
		/**
		 * Returned as text, not parsed, even though the field holds a score.
		 */
		public String getServiceCardRecord()
		{
			return m_mapDriverAttr.get(STR_SERVICE_CARD_RECORD);
		}
		
		public String getResume()
		{
			return m_mapDriverAttr.get(STR_RESUME);
		}
		
		/**
		 * The initpoint value is returned unparsed; a caller needing a number must convert it and
		 * handle null itself.
		 */
		public String getInitPoine()
		{
			return m_mapDriverAttr.get(STR_INITPOINT);
		}
		
		public String getLastPoint()
		{
			return m_mapDriverAttr.get(STR_LASTPOINT);
		}
		
		public String getMemo()
		{
			return m_mapDriverAttr.get(STR_MEMO);
		}
		
		public String getPhoto()
		{
			return m_mapDriverAttr.get(STR_PHOTO);
		}
	}
	
	/** 
	 * \~chinese
	 * @brief 车辆信息
	 * 
	 * @note 
	 * 
	 */
	public class CarItem
	{
		/**
		 * CarItem has no constructor; its map is built by the field initializer instead, so it is
		 * likewise ready before onStartElement fills it.
		 */
		private static final String STR_ID = "id";           ///< 车辆ID
		private static final String STR_CODING = "coding";         ///< 编码
		private static final String STR_TRADE = "trade";   	 ///< 车辆所属线路group名称
		private static final String STR_CARID = "carid";   	 ///< 车牌号
		private static final String STR_CAR_COLOR = "carcolor";		 ///< 车辆颜色
		private static final String STR_CAR_NATIVE = "carnative";	 ///< 产地
		private static final String STR_CAR_TYPE = "cartype";		///< 客车类型
		private static final String STR_CAR_TECHLEVEL = "cartechlevel";	///< 技术等级
		private static final String STR_CAR_BRANDNO = "carbrandno"; ///< 品牌型号
		private static final String STR_CAR_BRANDNO_SECOND = "carbrandnosecond";   	///< 车辆品牌号
		private static final String STR_CAR_BRAND_COLOR = "carbrandcolor";   		///< 品牌颜色
		private static final String STR_CAR_BRAND_TYPE = "carbrandtype";       		///< 车辆品牌类型
		private static final String STR_FACTORY_BRAND_TYPE = "factorybrandtype";	///< 出厂类型
		private static final String STR_FARE_CARD = "farecard";    		///< 计价卡型号
		private static final String STR_BLANKOUT_DATE = "blankoutdate";     	///< 公示日期
		private static final String STR_FARE_REGION = "fareregion";  	///< 计价区域，分底价和高段价
		private static final String STR_OWNER_NAME = "ownername";  	///< 车主
		private static final String STR_OWNER_PHONE = "ownerphone";  	///< 车辆电话
		private static final String STR_LINE_TYPE = "linetype";  		///< 运营类型
		private static final String STR_SEAT = "seat";			///< 座位数
		/**
		 * Seat is parsed as an int, and carwidth, oilboxcubage, expendoil, carfee and insurancefee
		 * as doubles, in their getters.
		 */
		private static final String STR_CAR_WIDTH = "carwidth";    	///< 车长
		private static final String STR_OILBOX_CUBAGE = "oilboxcubage";   	///< 油箱容积 （L）
		private static final String STR_EXPENDOIL = "expendoil";   	///< 油耗
		private static final String STR_CARFEE= "carfee";    	///< 报价
		private static final String STR_INSURANCEFEE= "insurancefee";   	///< 保险费用（元/月）
		/**
		 * The dates from productdate to enroldate, plus blankoutdate and the two potno dates, are
		 * epoch-second strings formatted by getTimeString.
		 */
		private static final String STR_PRODUCT_DATE= "productdate";	///< 生产日期
		private static final String STR_BUY_DATE= "buydate";			///< 购买日期
		private static final String STR_USE_DATE= "usedate";			///< 运营日期
		private static final String STR_INSURANCE_DATE= "insurancedate";		///< 保险日期
		private static final String STR_ENROLDATE= "enroldate";  		///< 登记日期
		private static final String STR_OIL_TYPE= "oiltype";    	///< 燃油类型
		private static final String STR_IS_INSURANCE= "isinsurance"; 	///< 是否投保
		private static final String STR_INSURANCE_TYPE= "insurancetype";  				///< 保险种类
		private static final String STR_INSURANCE_COMPANY= "insurancecompany";		///< 保险公司
		private static final String STR_CAR_RACKNO= "carrackno";    ///< 车架号
		private static final String STR_ENGINE_NO= "engineno";   ///< 发动机号
		private static final String STR_DEALER= "dealer";			///< 经销商
		private static final String STR_INVOICENO= "invoiceno";    	///< 发票号
		private static final String STR_POTNO= "potno";			///< 道路运输证号
		private static final String STR_POTCHECH_DATE= "potchechdate";  ///< 运输证年审
		private static final String STR_POTANNUAL_DATE= "potannualdate";   ///< 运输证上次年检
		private static final String STR_PHOTO= "photo";   	///< 照片ID
		
		/**
		 * Private, yet onStartElement in the enclosing class writes to it, because Java lets an
		 * outer class reach an inner class's private members.
		 */
		private Map<String, String> m_mapCarAttr = new HashMap<String, String>();
		
		public String getId()
		{
			return m_mapCarAttr.get(STR_ID);
		}
		
		public String getCoding()
		{
			return m_mapCarAttr.get(STR_CODING);
		}
		
		public String getTrade()
		{
			return m_mapCarAttr.get(STR_TRADE);
		}
		
		public String getCarId()
		{
			return m_mapCarAttr.get(STR_CARID);
		}
		
		public String getCarColor()
		{
			return m_mapCarAttr.get(STR_CAR_COLOR);
		}
		
		public String getCarNative()
		{
			return m_mapCarAttr.get(STR_CAR_NATIVE);
		}
		
		public String getCarType()
		{
			return m_mapCarAttr.get(STR_CAR_TYPE);
		}

		public String getCarTechLevel()
		{
			return m_mapCarAttr.get(STR_CAR_TECHLEVEL);
		}
		
		public String getCarBrandNo()
		{
			return m_mapCarAttr.get(STR_CAR_BRANDNO);
		}

		public String getCarBrandNoSecond()
		{
			return m_mapCarAttr.get(STR_CAR_BRANDNO_SECOND);
		}
		
		public String getCarBrandColor()
		{
			return m_mapCarAttr.get(STR_CAR_BRAND_COLOR);
		}
		
		public String getCarBrandType()
		{
			return m_mapCarAttr.get(STR_CAR_BRAND_TYPE);
		}
		
		public String getFactoryBrandType()
		{
			return m_mapCarAttr.get(STR_FACTORY_BRAND_TYPE);
		}
		
		public String getFareCard()
		{
			return m_mapCarAttr.get(STR_FARE_CARD);
		}
		
		/**
		 * Returns null when blankoutdate is missing or not a whole number, since Long.valueOf
		 * reports both cases as NumberFormatException.
		 */
		public String getBlankoutDate()
		{
			String date = null;
			
			try
			{
				date =  getTimeString(Long.valueOf(m_mapCarAttr.get(STR_BLANKOUT_DATE)));
			}
			catch(NumberFormatException e)
			{
							
			}
			
			return date;
		}
		
		public String getFareRegion()
		{
			return m_mapCarAttr.get(STR_FARE_REGION);
		}
		
		public String getOwnerName()
		{
			return m_mapCarAttr.get(STR_OWNER_NAME);
		}
		
		public String getOwnerPhone()
		{
			return m_mapCarAttr.get(STR_OWNER_PHONE);
		}
		
		public String getLineType()
		{
			return m_mapCarAttr.get(STR_LINE_TYPE);
		}
		
		/**
		 * Integer.valueOf(null) throws NumberFormatException, so a missing seat attribute, a
		 * decimal such as "12.5" and plain text all fall back to 0, while "45" gives 45.
		 */
		public int getSeat()
		{
			int seat = 0;
			
			try
			{
				seat = Integer.valueOf(m_mapCarAttr.get(STR_SEAT));
			}
			catch(NumberFormatException e)
			{
				
			}
			
			return seat;
		}
		
		/**
		 * Double.valueOf(null) throws NullPointerException rather than NumberFormatException,
		 * which is why both are caught; a missing or malformed value gives 0.0, and "10.5" gives
		 * 10.5.
		 */
		public double getCarWidth()
		{
			double carWidth = 0;
			
			try
			{
				carWidth = Double.valueOf(m_mapCarAttr.get(STR_CAR_WIDTH));
			}
			catch(NumberFormatException | NullPointerException e)
			{
				
			}
			
			return carWidth;
		}
		
		/**
		 * Same parsing and 0.0 fallback as getCarWidth, applied to oilboxcubage.
		 */
		public double getOilboxCubage()
		{
			double oilBoxCubage = 0;
			
			try
			{
				oilBoxCubage= Double.valueOf(m_mapCarAttr.get(STR_OILBOX_CUBAGE));
			}
			catch(NumberFormatException | NullPointerException e)
			{
				
			}
			
			return oilBoxCubage;
		}
		
		/**
		 * Same parsing and 0.0 fallback as getCarWidth, applied to expendoil.
		 */
		public double getExpendOil()
		{
			double expendOil = 0;
			
			try
			{
				expendOil = Double.valueOf(m_mapCarAttr.get(STR_EXPENDOIL));
			}
			catch(NumberFormatException | NullPointerException e)
			{
				
			}
			
			return expendOil;
		}
		
		/**
		 * Same parsing and 0.0 fallback as getCarWidth, applied to carfee.
		 */
		public double getCarFee()
		{
			double carFee = 0;
			
			try
			{
				carFee = Double.valueOf(m_mapCarAttr.get(STR_CARFEE));
			}
			catch(NumberFormatException | NullPointerException e)
			{
				
			}
			
			return carFee;
		}
		
		/**
		 * Same parsing and 0.0 fallback as getCarWidth, applied to insurancefee.
		 */
		public double getInsurancefee()
		{
			double insurancefee = 0;
			
			try
			{
				insurancefee= Double.valueOf(m_mapCarAttr.get(STR_INSURANCEFEE));
			}
			catch(NumberFormatException | NullPointerException e)
			{
				
			}
			
			return insurancefee;
		}
		
		/**
		 * Returns the formatted productdate or null, following the same path as getBlankoutDate.
		 */
		public String getProductDate()
		{
			String date = null;
			
			try
			{
				date = getTimeString(Long.valueOf(m_mapCarAttr.get(STR_PRODUCT_DATE)));
			}
			catch(NumberFormatException e)
			{
							
			}
			
			return date;
		}		
		
		public String getBuyDate()
		{
			String date = null;
			
			try
			{
				date = getTimeString(Long.valueOf(m_mapCarAttr.get(STR_BUY_DATE)));
			}
			catch(NumberFormatException e)
			{
							
			}
			
			return date;
		}
		
		public String getUseDate()
		{
			String date = null;
			
			try
			{
				date = getTimeString(Long.valueOf(m_mapCarAttr.get(STR_USE_DATE)));
			}
			catch(NumberFormatException e)
			{
							
			}
			
			return date;
		}
		
		public String getInsuranceDate()
		{
			String date = null;
			
			try
			{
				date = getTimeString(Long.valueOf(m_mapCarAttr.get(STR_INSURANCE_DATE)));
			}
			catch(NumberFormatException e)
			{
							
			}
			
			return date;
		}
		
		public String getEnrolDate()
		{
			String date = null;
			
			try
			{
				date = getTimeString(Long.valueOf(m_mapCarAttr.get(STR_ENROLDATE)));
			}
			catch(NumberFormatException e)
			{
							
			}
			
			return date;
		}
		
		public String getOilType()
		{
			return m_mapCarAttr.get(STR_OIL_TYPE);
		}
		
		public String getIsInsurance()
		{
			return m_mapCarAttr.get(STR_IS_INSURANCE);
		}
		
		public String getInsuranceType()
		{
			return m_mapCarAttr.get(STR_INSURANCE_TYPE);
		}
		
		public String getInsuranceCompany()
		{
			return m_mapCarAttr.get(STR_INSURANCE_COMPANY);
		}
		
		public String getCarRackNo()
		{
			return m_mapCarAttr.get(STR_CAR_RACKNO);
		}
		
		public String getEngineNo()
		{
			return m_mapCarAttr.get(STR_ENGINE_NO);
		}
		
		public String getDealer()
		{
			return m_mapCarAttr.get(STR_DEALER);
		}
		
		public String getInvoiceNo()
		{
			return m_mapCarAttr.get(STR_INVOICENO);
		}
		
		public String getPotNo()
		{
			return m_mapCarAttr.get(STR_POTNO);
		}
		
		/**
		 * Returns the formatted potchechdate, or null for a missing or non-integer value.
		 */
		public String getPotChechDate()
		{
			String date = null;
			
			try
			{
				date = getTimeString(Long.valueOf(m_mapCarAttr.get(STR_POTCHECH_DATE)));
			}
			catch(NumberFormatException e)
			{
							
			}
			
			return date;
		}
		
		/**
		 * Returns the formatted potannualdate, or null for a missing or non-integer value.
		 */
		public String getPotAnnualDate()
		{
			String date = null;
			
			try
			{
				date = getTimeString(Long.valueOf(m_mapCarAttr.get(STR_POTANNUAL_DATE)));
			}
			catch(NumberFormatException e)
			{
							
			}
			
			return date;
		}
		
		public String getPhoto()
		{
			return m_mapCarAttr.get(STR_PHOTO);
		}
	}
	
	/** 
	 * \~chinese
	 * @brief 随车人员信息 
	 * 
	 * @note 
	 * 
	 */
	public class TrainmanItem
	{
		/**
		 * The attribute set mirrors DriverItem's personal fields, but it uses cardno for the job
		 * number and has no licence, service card or point fields.
		 */
		private static final String STR_ID = "id";							///<随车人员ID
		private static final String STR_CODING = "coding";					///<编码
		private static final String STR_CARDNO = "cardno";					///<工号
		private static final String STR_NAME = "name";						///<随车人员名
		private static final String STR_PSD = "psd";						///<随车人员密码
		
		private static final String STR_IDCARD = "idcard";					///<身份证号码
		private static final String STR_BIRTHDAY = "birthday";				///<出生年月
		private static final String STR_RECRUITDATE = "recruitdate";		///<入职时间
		private static final String STR_GENDER = "gender";					///<性别
		private static final String STR_CULTURE = "culture";				///<文化程度
		
		private static final String STR_ADDR = "addr";						///<随车人员地址
		private static final String STR_PHONE = "phone";					///<随车人员手机号
		private static final String STR_TELEPHONE = "telephone";			///<随车人员家庭电话
		private static final String STR_POSTCODE = "postcode";				///<随车人员邮编
		private static final String STR_LINKMAN = "linkman";				///<随车人员紧急联系人
		private static final String STR_RELATION = "relation";				///<随车人员票务组名
		private static final String STR_BLOODTYPE = "bloodtype";			///<血型
		private static final String STR_RESUME = "resume";					///<随车人员个人履历
		private static final String STR_MEMO = "memo"; 						///<随车人员信息备注
		private static final String STR_PHOTO = "photo";					///<随车人员照片ID
		
		/**
		 * Filled by onStartElement from a TrainmanItem element; it is private but still reachable
		 * from the enclosing class.
		 */
		private Map<String, String> m_mapTrainmanAttr = null;
		
		public TrainmanItem()
		{
			m_mapTrainmanAttr = new HashMap<String, String>();
		}
		
		public String getId()
		{
			return m_mapTrainmanAttr.get(STR_ID);
		}
		
		public String getCoding()
		{
			return m_mapTrainmanAttr.get(STR_CODING);
		}
		
		public String getCardNo()
		{
			return m_mapTrainmanAttr.get(STR_CARDNO);
		}
		
		public String getName()
		{
			return m_mapTrainmanAttr.get(STR_NAME);
		}
		
		public String getPSD()
		{
			return m_mapTrainmanAttr.get(STR_PSD);
		}
		
		public String getIDCard()
		{
			return m_mapTrainmanAttr.get(STR_IDCARD);
		}
		
		/**
		 * Returns null for a missing or non-integer birthday; otherwise returns the epoch-second
		 * value formatted by getTimeString.
		 */
		public String getBirthday()
		{
			String time = null;
			
			try
			{
				time = getTimeString(Long.valueOf(m_mapTrainmanAttr.get(STR_BIRTHDAY)));
			}
			catch(NumberFormatException e)
			{
							
			}
			
			return time;
		}
		
		/**
		 * Same conversion and null fallback as getBirthday, applied to recruitdate.
		 */
		public String getRecruitDate()
		{
			String time = null;
			
			try
			{
				time = getTimeString(Long.valueOf(m_mapTrainmanAttr.get(STR_RECRUITDATE)));
			}
			catch(NumberFormatException e)
			{
							
			}
			
			return time;
		}		
		
		public String getGender()
		{
			return m_mapTrainmanAttr.get(STR_GENDER);
		}
		
		public String getCulture()
		{
			return m_mapTrainmanAttr.get(STR_CULTURE);
		}
		
		public String getAddress()
		{
			return m_mapTrainmanAttr.get(STR_ADDR);
		}
		
		public String getPhone()
		{
			return m_mapTrainmanAttr.get(STR_PHONE);
		}
		
		public String getTelPhone()
		{
			return m_mapTrainmanAttr.get(STR_TELEPHONE);
		}
		
		public String getPostCode()
		{
			return m_mapTrainmanAttr.get(STR_POSTCODE);
		}
		
		public String getLinkMan()
		{
			return m_mapTrainmanAttr.get(STR_LINKMAN);
		}
		
		public String getRelation()
		{
			return m_mapTrainmanAttr.get(STR_RELATION);
		}
		
		public String getBloodType()
		{
			return m_mapTrainmanAttr.get(STR_BLOODTYPE);
		}
	
		public String getResume()
		{
			return m_mapTrainmanAttr.get(STR_RESUME);
		}
		
		public String getMemo()
		{
			return m_mapTrainmanAttr.get(STR_MEMO);
		}
		
		public String getPhoto()
		{
			return m_mapTrainmanAttr.get(STR_PHOTO);
		}
	}
	
	/** 
	 * \~chinese
	 * @brief 时间格式转换函数 
	 * 
	 * @param long nTime	时间（秒）	
	 * 
	 * @return 转换后的时间字符串
	 * 
	 * @note 
	 * 
	 */
	private static String getTimeString(long nTime)
	{
		// Calendar.getInstance uses the default time zone, so the same seconds value can print a
		// different hour or day on devices set to other zones.
		Calendar time = Calendar.getInstance();
		// The input is in seconds, and multiplying by 1000 gives milliseconds, so 86400 becomes
		// 86400000. Values above about 9.2e15 seconds exceed the long range after this
		// multiplication.
		time.setTimeInMillis(nTime * 1000);
		
		// Fields are printed without zero padding, and Calendar.MONTH is zero-based, hence the +1:
		// the second day of the third month at 9:05:07 ends as "-3-2 9:5:7".
		return String.format("%1$d-%2$d-%3$d %4$d:%5$d:%6$d", 
				time.get(Calendar.YEAR), 
				(time.get(Calendar.MONTH) + 1),
				time.get(Calendar.DAY_OF_MONTH),
				time.get(Calendar.HOUR_OF_DAY),
				time.get(Calendar.MINUTE),
				time.get(Calendar.SECOND));
	}
	
	/** 
	 * \~chinese
	 * @brief 构造函数 
	 * 
	 * @note 
	 * 
	 */
	public DHCFLGetBusInfoResponse()
	{

	}
	
	/** 
	 * \~chinese
	 * @brief 获取司机列表 
	 * 
	 * 
	 * @return 司机列表
	 * 
	 * @note 
	 * 
	 */
	public List<DriverItem> getDriverList()
	{
		// Returns the live list, not a copy, or null if no DriverList element was parsed.
		return m_listDriver;
	}

	/** 
	 * \~chinese
	 * @brief 获取随车人员列表
	 * 
	 * 
	 * @return 随车人员列表
	 * 
	 * @note 
	 * 
	 */
	public List<TrainmanItem> getTrainmanList()
	{
		// Returns the live list, not a copy, or null if no TrainmanList element was parsed.
		return m_listTrainman;
	}

	/** 
	 * \~chinese
	 * @brief 获取车辆列表
	 * 
	 * 
	 * @return 车辆列表
	 * 
	 * @note 
	 * 
	 */
	public List<CarItem> getCarList()
	{
		// Returns the live list, not a copy, or null if no CarList element was parsed.
		return m_listCar;
	}
	
	/** 
	 * \~chinese
	 * @brief 获取公交信息类型
	 * 
	 * 
	 * @return 公交信息类型
	 * 
	 * @note 
	 * 
	 */
	public int getBusInfoType()
	{
		// Is 0 until a list element is parsed, then 1 for DriverList, 2 for TrainmanList or 3 for
		// CarList; if several lists appear, it reflects the last one started.
		return m_nBusInfoType;
	}
	
	
	/**
	 * Element text is discarded, so any value sent as text content instead of as an attribute is
	 * lost.
	 */
	@Override
	public void onCharacters(char [] ch, int start, int length)
	{
		
	}
			
	/**
	 * Nothing is reset here, so an instance reused for a second document keeps its earlier lists
	 * until new list elements replace them.
	 */
	@Override
	public void onStartDocument()
	{
		
	}
	
	@Override
	public void onEndDocument() 
	{

	}

	@Override
	public void onStartElement(String uri, String localName,String qName, Attributes attributes) 
	{	
		// Every branch compares this qName, not localName, so a namespace prefix on an element
		// would prevent a match.
		m_strXmlNodeName = qName;
		// The branches are exclusive; an element matching none of the six names, such as the
		// response root, is ignored.
		if(m_strXmlNodeName.compareToIgnoreCase(STR_DRIVER_LIST) == 0)
		{
			// A new list is created per list element, so items must follow their list element; an
			// item arriving before any list element would find the list still null.
			m_listDriver = new LinkedList<DriverItem>();
			m_nBusInfoType = 1;
		}
		else if(m_strXmlNodeName.compareToIgnoreCase(STR_TRAINMAN_LIST) == 0)
		{	
			m_listTrainman = new LinkedList<TrainmanItem>();
			m_nBusInfoType = 2;
		}
		else if(m_strXmlNodeName.compareToIgnoreCase(STR_CAR_LIST) == 0)
		{
			m_listCar = new LinkedList<CarItem>();
			m_nBusInfoType = 3;
		}	
		else if(m_strXmlNodeName.compareToIgnoreCase(STR_TRAINMAN_ITEM) == 0)
		{
			// Each attribute is stored under its qName with the value the parser delivers, with no
			// trimming or validation.
			TrainmanItem trainmanItem= new TrainmanItem();
	        for (int i = 0; i < attributes.getLength(); i++) 
	        {
	        	// 获取属性的 key
	            String strName = attributes.getQName(i);
	            // 获取属性的 value
	            String strValue = attributes.getValue(i);
	            // 记录当前属性
	            trainmanItem.m_mapTrainmanAttr.put(strName, strValue);
	        }
	         
	        // 保存至随车人员列表
	        m_listTrainman.add(trainmanItem);
		}
		else if(m_strXmlNodeName.compareToIgnoreCase(STR_DRIVER_ITEM) == 0)
		{
			// Appended to m_listDriver, which the preceding DriverList element must have created.
			DriverItem driverItem = new DriverItem();
	        for (int i = 0; i < attributes.getLength(); i++) 
	        {
	        	// 获取属性的 key
	            String strName = attributes.getQName(i);
	            // 获取属性的 value
	            String strValue = attributes.getValue(i);
	            // 记录当前属性
	            driverItem.m_mapDriverAttr.put(strName, strValue);
	        }
	         
	        // 保存至司机列表
	        m_listDriver.add(driverItem);
		}
		else if(m_strXmlNodeName.compareToIgnoreCase(STR_CAR_ITEM) == 0)
		{
			// Appended to m_listCar, which the preceding CarList element must have created.
			CarItem carItem = new CarItem();
	        for (int i = 0; i < attributes.getLength(); i++) 
	        {
	        	// 获取属性的 key
	            String strName = attributes.getQName(i);
	            // 获取属性的 value
	            String strValue = attributes.getValue(i);
	            // 记录当前属性
	            carItem.m_mapCarAttr.put(strName, strValue);
	        }
	         
	        // 保存至车辆列表
	        m_listCar.add(carItem);
		}
	}

	@Override
	public void onEndElement(String uri, String localName, String qName) {

		// Cleared at every end tag, so between start-element callbacks the field is null.
		m_strXmlNodeName = null;
	}
}
