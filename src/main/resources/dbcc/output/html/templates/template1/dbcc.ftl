<#-- DBCC report: the connection, the operation and each of its results -->
<#setting number_format="0.######">
<#macro cell value><#if value?is_boolean>${value?c}<#else>${value}</#if></#macro>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>DBCC - ${operation}</title>
<link rel="stylesheet" href="css/dbcc.css">
</head>
<body>
<h1>Database Consistency Checker</h1>
<table class="info">
<tr><th>Database host</th><td>${dbhost!""}</td></tr>
<tr><th>Database type</th><td>${dbtype!""}</td></tr>
<tr><th>Database user</th><td>${dbuser!""}</td></tr>
<tr><th>Operation</th><td>${operation}</td></tr>
</table>
<#list results?keys?sort as key>
<h2>${key}</h2>
<#assign result = results[key]>
<#if result?is_sequence>
<#if result?size == 0>
<p>No records</p>
<#else>
<#assign columns = result[0]?keys>
<table class="result">
<tr><#list columns as column><th>${column}</th></#list></tr>
<#list result as row>
<tr><#list columns as column><td><#if row[column]??><@cell row[column]/></#if></td></#list></tr>
</#list>
</table>
</#if>
<#else>
<p>${result}</p>
</#if>
</#list>
</body>
</html>
