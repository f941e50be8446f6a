-- Table gaga, read by xMySqlTest (select * from gaga: name, email, phone_number, ID).
CREATE TABLE gaga (
  name         VARCHAR(64),
  email        VARCHAR(64),
  phone_number VARCHAR(32),
  ID           INT PRIMARY KEY
);
