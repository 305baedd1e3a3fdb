/*
 * Holds one advertisement: the link to open and the image to show.
 */
import javax.microedition.lcdui.Image;

//广告
public final class AdBanner {
  public String url;             //广告链接
  public Image image;

  public AdBanner(String in_url, Image in_Image) 
  {
	url = in_url;
    image = in_Image;
  }
}
