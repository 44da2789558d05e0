/*
 * Holds String.format templates for server endpoints, each beginning with a %s for the base
 * address, followed by a path and query placeholders. Callers format a template first and may then
 * pass the result to getExtraUrl, which picks the query joiner and appends
 * GameUtil.getClientInfo(). The order of placeholders differs from one template to the next, so
 * each argument list must follow its own template.
 */
package cn.pelletia.nanive.crossplatform;

public class WebDefinition 
{
	/**
	 * These templates take only the base address; the two ONLINE_CONFIG templates also take a
	 * string for mm_able.
	 */
	public final static String HTTP_APP_UPDATE = "%s/appUpdate/checkUpdate.php";
	public final static String HTTP_APP_UPDATE2 = "%s/appUpdate2/checkUpdate.php";
	public final static String HTTP_PAY_CONFIG = "%s/onlineConfig/payConfig.php";
	public final static String HTTP_ONLINE_CONFIG = "%s/onlineConfig/onlineConfig.php?mm_able=%s";
	public final static String HTTP_ONLINE_CONFIG2 = "%s/onlineConfig2/onlineConfig.php?mm_able=%s";
	public final static String HTTP_GAMELIST = "%s/gameList/gameList.php";
	public final static String HTTP_GAMELIST2 = "%s/gameList2/gameList.php";
	
	/**
	 * Each %d must receive an integer type, because String.format throws
	 * IllegalFormatConversionException otherwise.
	 */
	public final static String HTTP_WEB_FEEDBACK = "%s/hall/kf.php?uid=%d";
	public final static String HTTP_WEB_ACTIVITY = "%s/hall/activity.php?uid=%d";
	public final static String HTTP_WEB_CHARGE = "%s/pay/index.php?uid=%d";
	public final static String HTTP_WEB_GIFT = "%s/hall/freeChip.php?uid=%d";
	public final static String HTTP_WEB_ALIPAY = "%s/pay/alipay.php?uid=%d";
	public final static String HTTP_CHANGE_HISTORY = "%s/hall/RecordUserGiftExchange.php?uid=%d";//礼品兑换记录
	public final static String HTTP_SEND_SAVIOUR = "%s/api/br_caishenrecorduser.php?uid=%d";//发送财神sessionid
	public final static String HTTP_CAN_SAVIOUR = "%s/api/br_caishenrecorduser.php?act=%s";//可以领财神 或者 财神领取过
	public final static String HTTP_SEND_RECORD = "%s/pay/history.php?uid=%d";//充值记录
	public final static String HTTP_VIP_DAY_REWARD = "%s/api/vipawardinfoapi.php?act=%s&uid=%d";
	/**
	 * Arguments run in the order base, act, uid, page, pagesize.
	 */
	public final static String HTTP_GITF_SCORE_RECORD = "%s/api/userSendRecordApi.php?act=%s&uid=%d&page=%d&pagesize=%d";
	
	//首充
	public final static String HTTP_ACTION_SHOECHONG = "%s/api/kd_shouchongapi.php?uid=%d&act=%s";//可否领取，领取状态，领取
	public final static String HTTP_ACTION_SHOECHONG_GET = "%s/api/kd_shouchongapi.php?act=%s&uid=%d&type=%d";//领取
	//累寄
	public final static String HTTP_ACTION_LEIJI = "%s/api/kd_leijiapi.php?act=%s&uid=%d";//可否领取、领取状态
	public final static String HTTP_ACTION_LEIJI_GET = "%s/api/kd_leijiapi.php?act=%s&uid=%d&type=%d";//领取
	//团购
	public final static String HTTP_ACTION_TUANGOU = "%s/api/kd_tuangouapi.php?uid=%d&act=%s";//可否团购、团购状态,开奖,购买记录
	public final static String HTTP_ACTION_TUANGOU_BUY = "%s/api/kd_tuangouapi.php?uid=%d&act=%s&tid=%d&type=%d";//团购时购买
	//加入礼包
	public final static String HTTP_ACTION_TUHAO_BAG = "%s/api/kd_tuhaoapi.php?act=%s&uid=%d";//,加入状态,是否可以加入，礼包内容、礼包状态
	/**
	 * Only the base address is needed, because the action is fixed in the query.
	 */
	public final static String HTTP_ACTION_TUHAO_BAG_TIME = "%s/api/kd_tuhaoapi.php?act=gettime";//,加入礼包的时间
	public final static String HTTP_ACTION_TUHAO_BAG_GET = "%s/api/kd_tuhaoapi.php?act=%s&uid=%d&tid=%d&mid=%d";//,加入礼包
	public final static String HTTP_ACTION_TUHAO_BAG_NEXT = "%s/api/kd_tuhaoapi.php?act=%s&uid=%d&tid=%d";//,下个礼包的获取时间,下个礼包信息
	//本地版本判断
	public final static String HTTP_ACTION_LOAD = "%s/api/kd_loadapi.php?uid=%d";
	
	
	//礼物平台专用
	public final static String HTTP_WEB_GIFT_PLATFORM = "http://activity.example/hall?sessionid=%s";
	
	/**
	 * 在URL后面加上客户端信息,按照不同的情况判断哪个符号是参数连接符
	 */
	public static String getExtraUrl( String link )
	{
		// The joiner depends only on the ending: "a/x.php" gets '?', and anything else, such as
		// "a/x.php?uid=5", gets '&'. A null link throws NullPointerException.
		final StringBuilder sb = new StringBuilder();
		sb.append( link );
		if ( link.endsWith( ".php" ) )
			sb.append( '?' );
		else
			sb.append( '&' );
		sb.append( GameUtil.getClientInfo() );
		return sb.toString();
	}
}
