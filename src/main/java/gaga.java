//---------------------------------------------
// gaga
//---------------------------------------------
class gaga
{
	/**
	 * Allocated once per instance and never resized; each object holds 4 MiB.
	 */
	int[] buffer;//1M ints

	gaga()
	{
		buffer=new int[1024*1024];
	}
}//end class gaga
