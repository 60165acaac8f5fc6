/*
 * Defines three tape record kinds, each with a text label; getType matches a label exactly and
 * returns null for an unknown or null label.
 */
package net.quavarel.prism.client;

public enum EnumTapeRecordType {
    
	submit("submit"),
	complete("complete"),
	fail("fail");
	
	public String desc;
	
	private EnumTapeRecordType(String desc){
		this.desc= desc;
	}
	
	public static EnumTapeRecordType getType(String type){
		for(EnumTapeRecordType t : EnumTapeRecordType.values()){
			if(t.desc.equals(type)){
				return t;
			}
		}
		return null;
	}
	
	
}
