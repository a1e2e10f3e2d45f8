/*
 * Turns a cell voltage into a charge percentage in one of three ways: a fixed 99/100 band at the
 * top, a linear middle band, and an exact-millivolt table at the bottom. A table miss reuses the
 * previous percentage. Each result is pushed into a ten-reading history, and the call returns the
 * mean of that history after dropping one highest and one lowest value. The history and lastresult
 * persist between calls, so each reading stream needs its own instance.
 */
package com.smart.smartbms;

public class ElectricityCalculation {
int itemp;
int average[] = new int[10];
 int	 result;
 int lastresult=100;
 int max,mini,total;

/**
 * The history starts at 100, as lastresult does, so the first readings are averaged with nine
 * readings of 100 until ten real readings have replaced them.
 */
public ElectricityCalculation()
	{
	   for(int j=0;j<10;j++)
		 average[j]=100;
	}

// Maps a cell voltage to a charge percentage, smoothed over the last ten readings
public int GetElectricity(float battery_Voltage)
	{
        // The conversion truncates rather than rounds, so 3.2999 V becomes 3299 mV.
        itemp=(int)(battery_Voltage*1000);
 // Above 3335 mV the result is 99, and above 3380 mV it is 100.
 if(itemp>3335)
 {
	   result=itemp>3380?100:99;
 }
 else if(itemp<3287)
 {
  // Below 2838 mV the result is 0. Between 2838 and 3286 mV only the listed exact values match;
  // any other value falls to the default.
  if(itemp<2838)
	   result=0;
  else
  switch(itemp)
  {
   case 2948://1%
	   result= 1;
	   break;
   case 3032://2%
	   result= 2;
	   break;
   case 3095://3%
	   result= 3;
	   break;
   case 3139://4%
	   result= 4;
	   break;
   case 3178://5%
	   result= 5;
	   break;
   case 3184://6%
	   result= 6;
	   break;
   case 3188://7%
	   result= 7;
	   break;
   case 3191://8%
	   result= 8;
	   break;
   case 3195://9%
	   result= 9;
	   break;
   case 3199://10%
	   result= 10;
	   break;
   case 3203://11%
	   result= 11;
	   break;
   case 3207://12%
	   result= 12;
	   break;
   case 3211://13%
	   result= 13;
	   break;
   case 3215://14%
	   result= 14;
	   break;
   case 3219://15%
	   result= 15;
	   break;
   case 3223://16%
	   result= 16;
	   break;
   case 3227://17%
	   result= 17;
	   break;
   case 3231://18%
	   result= 18;
	   break;
   case 3235://19%
	   result= 19;
	   break;
   case 3240://20%
	   result= 20;
	   break;
   case 3244://21%
	   result= 21;
	   break;
   case 3248://22%
	   result= 22;
	   break;
   case 3251://23%
	   result= 23;
	   break;
   case 3255://24%
	   result= 24;
	   break;
   case 3259://25%
	   result= 25;
	   break;
   case 3262://26%
	   result= 26;
	   break;
   case 3266://27%
	   result= 27;
	   break;
   case 3269://28%
	   result= 28;
	   break;
   case 3272://29%
	   result= 29;
	   break;
   case 3275://30%
	   result= 30;
	   break;
   case 3278://31%
	   result= 31;
	   break;
   case 3280:
	   result= 32;
	   break;
   case 3283://33%
	   result= 33;
	   break;
   case 3285:
	   result= 34;
	   break;
   case 3286:
	   result= 35;
	   break;
     default:
		// 200 is a marker for "no table match" and is replaced just below.
		result=200;
		break;
  }
 }
 else
 {
	   // Covers 3287–3335 mV. For example, 3.310 V gives 0.024/0.00077 ≈ 31.2, plus 35, truncated
	   // to 66.
	   result=(int) ((battery_Voltage-3.286F)/0.00077F+35);
 }
 // On a table miss the previous percentage is reused and lastresult stays unchanged.
 if(result==200)
		result=lastresult;
	else
		lastresult=result;
	// Shifts the history one slot, dropping the oldest reading so the newest can go in index 0.
	for(int i=9;i>0;i--)
	{ average[i]=average[i-1];}
	average[0]=result;
	mini=1000;
	max=0;
	for(int i=0;i<10;i++)
	{
		if(average[i]>max)max=average[i];
		if(average[i]<mini)mini=average[i];
	}
	total=0;
	for(int i=0;i<10;i++)
	{
		total=total+average[i];
	}
	// Integer division over the eight remaining readings. With nine 100s and one 66, the sum is
	// 966; removing 66 and 100 leaves 800, and 800/8 gives 100.
	return result=(total-mini-max)/(10-2);
	}
}
