/*
 * Builds the home page carousel from a server reply. It adds one slide per entry of the Slides
 * array and inserts an advertising slide from app resources after every third one.
 */
package com.velvidor.model;

import com.velvidor.browser.v1.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class HomePage
{
	public ArrayList<HomePageImageSlides> slides;
	public static int SLIDEDELEY = 3000;

		
	public HomePage()
	{
		slides = new ArrayList<HomePageImageSlides>();
	}
	
	public void load(JsonObject result)
	{
		// One shared advert instance is added at each insertion point, so changing it changes
		// every occurrence.
		HomePageImageSlides advSlide = new HomePageImageSlides();
		advSlide.setImageResourcePath(R.drawable.ic_advertise_here);
		advSlide.setIsImageFromResources(true);
		advSlide.setSlideDelay(SLIDEDELEY);
		if (result != null)
		{
			JsonArray slidesArray = result.get("Slides").getAsJsonArray();
			if(slidesArray != null)
			{
				for(JsonElement slide : slidesArray)
				{
					
				}
				for (int i = 0; i < slidesArray.size(); i++)
				{
					JsonObject item = slidesArray.get(i).getAsJsonObject();
					HomePageImageSlides slide = new HomePageImageSlides(item);
					// The first server slide gets 5000, and every later one gets SLIDEDELEY.
					slide.setSlideDelay((i == 0) ? 5000 : SLIDEDELEY);
					slides.add(slide);
					// an advertising slide follows every third slide
					if(i > 0 && ((i + 1) % 3) == 0)
					{
						// With five slides, the order is s0 s1 s2 ad s3 s4; i=2 is the first index
						// where (i+1)%3 is 0.
						slides.add(advSlide);
					}
				}
			}			
		}
	}
}
