/*
 * Turns a short Chinese provincial-level region name into its full form by adding the municipality
 * or province suffix, or by substituting the full autonomous-region name. Names of four or more
 * characters, and names in none of the lists, come back unchanged.
 */
package app.net;

public class RegionNameUtil {

	public static String expandRegionName(String name) {
		// name must not be null; because the cut-off is four, three-character short names such as
		// 黑龙江 and 内蒙古 still reach the lists below.
		if (name.length() >= 4) {
			return name;
		}
		if (name.equals("北京") || name.equals("天津") || name.equals("上海") || name.equals("重庆")) {
			return name + "市";
		} else if (name.equals("辽宁") || name.equals("湖北") || name.equals("四川") || name.equals("山西")
				|| name.equals("浙江") || name.equals("黑龙江") || name.equals("江苏") || name.equals("陕西")
				|| name.equals("贵州") || name.equals("山东") || name.equals("福建") || name.equals("安徽")
				|| name.equals("吉林") || name.equals("河北") || name.equals("青海") || name.equals("云南")
				|| name.equals("江西") || name.equals("海南") || name.equals("甘肃") || name.equals("湖南")
				|| name.equals("河南") || name.equals("广东")) {
			return name + "省";
		} else if (name.equals("广西")) {
			return "广西壮族自治区";
		} else if (name.equals("宁夏")) {
			return "宁夏回族自治区";
		} else if (name.equals("新疆")) {
			return "新疆维吾尔自治区";
		} else if (name.equals("内蒙古")) {
			return "内蒙古自治区";
		} else if (name.equals("西藏")) {
			return "西藏自治区";
		} else {
			return name;
		}
	}

}
