/*
 * Static helpers that turn raw ad-metadata text into a PlistData and read the root dictionary's
 * "ad-list" array from it. filterPListData trims an ID3-prefixed string down to its embedded XML,
 * parse hands a string to PlistData, and findID3Tag and findPlist then walk the parsed tree.
 */
package com.garlavo.media.neuplayer.adstitcher;

import com.garlavo.media.neuplayer.plist.NSArray;
import com.garlavo.media.neuplayer.plist.NSDictionary;
import com.garlavo.media.neuplayer.plist.NSObject;
import com.garlavo.media.neuplayer.plist.NSString;
import com.garlavo.media.neuplayer.plist.PList;

import java.util.Map;

public class PlistUtil {
	
	/**
	 * 根据传入的plist内容，得到相关的plist数据
	 * @param data
	 * @return
	 */
	public static PlistData parse(String data){
		PlistData plistData = new PlistData();
		plistData.parse(data);
		return plistData;
	}
	
	/**
	 * 过滤plist内容数据，得到其xml数据头
	 * @param data
	 * @return
	 */
	public static String filterPListData(String data){
		String result = "";
		// The data must be non-null; empty input yields "".
		if(data.isEmpty()){
			//为空则返回无效
			return result;
		}
		// Only text that starts with "ID3" and contains "GEOB" is searched. For example,
		// "ID3…GEOB…<?xml…" returns everything from "<?xml" to the end, and any other input
		// returns "".
		if( data.startsWith("ID3") ){
			int pos = data.indexOf("GEOB");
			if( pos != -1){
				//得到xml数据头
				pos = data.indexOf("<?xml");
				if( pos != -1){
					result = data.substring(pos, data.length());
				}
			}
			
		}
		return result;
	}
	
	
	/**
	 * 从plist结构中寻找ID3 tag
	 * @param data
	 * @return
	 */
	public static String findID3Tag(PlistData data){
		String str = null;
		//初级判断
		if( data == null || data.getpList() == null){
			//判断有效性
			return str;
		} 
		PList pList = data.getpList();
		// The root element is assumed to be a dictionary.
		NSDictionary nsDic = (NSDictionary)pList.getRootElement();
		Map<String, NSObject> rootMap = nsDic.getConfigMap();
		
		if( !rootMap.containsKey("ad-list") ){
			//没有找到相应数组
			return str;
		}
		NSObject result = rootMap.get("ad-list");
		if( result == null || !(result instanceof NSArray) ){
			//无效
			return str;
		}
		NSArray nsArray = (NSArray)result;
		int count = nsArray.size();
		for(int i = 0; i < count; ++i){
			// Every entry is assumed to be a dictionary that carries a "cueType" string.
			NSDictionary dic = (NSDictionary)nsArray.get(i);
			Map<String, NSObject> map = dic.getConfigMap();
			NSString cueType = (NSString)map.get("cueType");
			String strCueType = cueType.getValue();
			// The match is case-insensitive and the first matching entry wins. Its "timeLeft"
			// string is returned; if no entry matches, the result is null.
			if( strCueType.isEmpty() || !"NielsenId3Tag".equalsIgnoreCase(strCueType)){
				continue;
			}
			NSString timeLeft = (NSString)map.get("timeLeft");
			str = timeLeft.getValue();
			break;
		}
		return str;
	}
	
	
	/**
	 * 从plist结构中寻找ad-list数组
	 * @param data
	 * @return
	 */
	public static NSArray findPlist(PlistData data){
		NSArray result =  null;
		if( data == null ){
			return result;
		}
		PList pList = data.getpList();
		if(pList == null){
			return result;
		}
		NSDictionary nsDic = (NSDictionary)pList.getRootElement();
		Map<String, NSObject> rootMap = nsDic.getConfigMap();
		
		if( !rootMap.containsKey("ad-list") ){
			//没有找到相应数组
			return result;
		}
		NSObject nsObj =  rootMap.get("ad-list");
		// The result is null when the key is absent or its value isn't an array.
		if( nsObj == null || !(nsObj instanceof NSArray) ){
			//无效
			return result;
		}
		result = (NSArray)nsObj;
		return result;
	}
	
}
