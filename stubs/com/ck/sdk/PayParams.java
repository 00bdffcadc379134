// Stand-in for the channel's billing SDK: what a payment asks for.
package com.ck.sdk;

public class PayParams {
	private String productId;
	private int price;
	private String productName;
	private int buyNum;
	private String productDesc;

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setBuyNum(int buyNum) {
		this.buyNum = buyNum;
	}

	public void setProductDesc(String productDesc) {
		this.productDesc = productDesc;
	}

	@Override
	public String toString() {
		return productId + " x" + buyNum + " " + price + " " + productName + " " + productDesc;
	}
}
