package com.bh.at.iapiutilinternal;

/**
 * Common marker interface for API processors.
 */
public interface IAPIProcessor
{

}
