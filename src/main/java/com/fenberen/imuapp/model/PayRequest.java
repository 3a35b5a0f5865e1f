package com.fenberen.imuapp.model;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 平台充值的订单，随 Intent 交给 WebViewActivity，由它提交给充值页面
 */
public class PayRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private String imsi;
	private String operate;
	private String mobileNum;
	private String songId;
	private String songDescription;
	private String productId;
	private String cpId;
	private String orderId;
	private String timestamp;
	private String sig;

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public void setOperate(String operate) {
		this.operate = operate;
	}

	public void setMobileNum(String mobileNum) {
		this.mobileNum = mobileNum;
	}

	public void setSongId(String songId) {
		this.songId = songId;
	}

	public void setSongDescription(String songDescription) {
		this.songDescription = songDescription;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setCpId(String cpId) {
		this.cpId = cpId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public void setSig(String sig) {
		this.sig = sig;
	}

	/**
	 * 订单的表单内容（application/x-www-form-urlencoded，UTF-8），空值作空串
	 */
	public String toPostData() throws UnsupportedEncodingException {
		String[][] fields = { { "IMSI", imsi }, { "Operate", operate }, { "MobileNum", mobileNum },
				{ "SongId", songId }, { "SongDescription", songDescription }, { "ProductId", productId },
				{ "CpId", cpId }, { "OrderId", orderId }, { "Timestamp", timestamp }, { "Sig", sig } };
		StringBuilder data = new StringBuilder();
		for (String[] field : fields) {
			if (data.length() > 0) {
				data.append('&');
			}
			data.append(field[0]).append('=').append(field[1] == null ? "" : URLEncoder.encode(field[1], "UTF-8"));
		}
		return data.toString();
	}
}
