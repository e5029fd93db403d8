/*
 * Plain holder for the factory values of a two-channel cell: every field is public and mutable,
 * strings start empty, ranges and modes start at zero, and hold values start at 0.05.
 */
package eu.pelnerix.slcmlib.utils;

public class FactoryDatas
{
    public String cellName = "";
    public String design = "";
    public String serial = "";
    public String maxRate = "";
    public String chanelN = "";
    public String ch1Unit = "";
    public Float ch1Range = 0f;
    public String ch1Type="";
    public int ch1CalMode = 0;
    public String ch2Unit = "";
    public Float ch2Range = 0f;
    public String ch2Type = "";
    public int ch2CalMode = 0;
    public String ch1Gain = "";
    public String ch2Gain = "";

    public Float ch1HoldZ = 0.05f;
    public Float ch2HoldZ = 0.05f;
}
