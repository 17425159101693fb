/*
 * Holds one media file to fetch for a page: its remote url, its local path and its page number, as
 * built by StructMeb.getPageFileObjects.
 */
package unnamed;

import com.belroto.meb.GlobalVariables;

public final class PageStructFileObject {
	public String url;
	public String filePath;
	public int page;
	
	public PageStructFileObject (String url, String filePath, int page)
	{
		this.url = url;
		this.filePath = filePath;
		this.page = page;
	}

	/**
	 * The hash depends only on filePath, which must be non-null here and in toString.
	 */
	@Override
	public final int hashCode() {
		
		new StringBuilder().append("-------- PageStructFileObject hashCode").append(filePath.hashCode());
		GlobalVariables.logTrace();
		
		return filePath.hashCode();
	}
	
	@Override
	public final String toString() {
		return "PageStructFileObject:{url:"+url+",filePath:" + filePath +",page:" + page + "} " + filePath.hashCode();
	}
}
