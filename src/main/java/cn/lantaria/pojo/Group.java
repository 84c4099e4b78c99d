/*
 * Plain data holder for a vehicle group: an id, a name and the list of its vehicles.
 */
package cn.lantaria.pojo;

import java.util.List;

/**
 * 车辆分组POJO类
 */
public class Group {
	
	private Integer id;
	private String name; 
	private List<Vehicle> vehicles;
	
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public List<Vehicle> getVehicles() {
		return vehicles;
	}
	public void setVehicles(List<Vehicle> vehicles) {
		this.vehicles = vehicles;
	}
}
