/*
 * Plain data holder for a server entry: its name and ip address.
 */
package cn.lantaria.pojo;

/**
 * 服务器POJO类
 */
public class Server {
	
	private String name; 
	private String ip;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
}
